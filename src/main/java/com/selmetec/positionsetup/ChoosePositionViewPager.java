/*
 * Hosts three tabbed pages of preset positions (opening, middle and ending) in a ViewPager, with
 * toolbar icons to go back or open a blank position editor. newInstance stores name and title in
 * the arguments, and onCreate reads them, so the fragment has to be built through newInstance.
 * onCreateView sets up the pager first, then binds the TabLayout and swaps in custom tab views,
 * and a tab listener recolours titles as the selection moves. Every page fragment receives the
 * same name argument and a null title.
 */
package com.selmetec.positionsetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;
import com.selmetec.setting.ProductSkuStore;

import java.util.List;

public class ChoosePositionViewPager extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "ChoosePositionViewPager";
    public static final String TITLE = "title";
    /**
     * Tab titles in page order. The index must match the case order in getItem and stay below
     * TOTAL_FRAG_COUNT.
     */
    private static final int[] TITLES = {
            R.string.opening,
            R.string.middle,
            R.string.ending
    };
    private String title;
    private String name;
    public static final String NAME = "name";
    private static final int TOTAL_FRAG_COUNT = 3;
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    /**
     * Holds the index last passed to getItem, which is the last page the adapter created, not
     * necessarily the visible one.
     */
    private int mItem;
    private TabLayout tabLayout;

    public static ChoosePositionViewPager newInstance(String name, String title) {
        Bundle args = new Bundle();
        ChoosePositionViewPager fragment = new ChoosePositionViewPager();
        args.putString(NAME, name);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getArguments().getString(NAME);
        title = getArguments().getString(TITLE);
        AppUtils.logScreen(getActivity(), ScreenName.custom_position.name(), TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_choosepos_viewpager, container, false);
        tabLayout = view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        ImageView back = (ImageView) view.findViewById(R.id.back);
        ImageView customPositionBtn = (ImageView) view.findViewById(R.id.custompositionbtn);
        customPositionBtn.setOnClickListener(this);
        pager.setOnPageChangeListener(this);
        // Must run before setTabLayout, because it creates the adapter and sets the current page
        // that setTabLayout reads.
        setUpViewPager(pager);
        back.setOnClickListener(this);
        // This call rebuilds the tabs from the adapter, replacing their contents, so the custom
        // views from setTabLayout must be applied after it. With autoRefresh false, later adapter
        // changes do not rebuild them.
        tabLayout.setupWithViewPager(pager, false);
        setTabLayout();
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view1 = tab.getCustomView();
                // getCustomView is non-null here only because setTabLayout gave every tab a custom
                // view.
                TextView tabtitle = view1.findViewById(R.id.tabtitle);
                tabtitle.setTextColor(getResources().getColor(R.color.blue_text_color));
                // Only the middle tab (index 1) hides its dot once selected. The other tabs keep
                // their dots.
                if (tab.getPosition() == 1) {
                    ImageView dotindicator = view1.findViewById(R.id.dotindicator);
                    dotindicator.setVisibility(View.GONE);
                } 
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                 View view1 = tab.getCustomView();
                 TextView tabtitle = view1.findViewById(R.id.tabtitle);
                 tabtitle.setTextColor(getResources().getColor(R.color.black_tint));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        return view;
    }

    /**
     * Only the current page's tab is built with the blue selected title. The others keep the layout colour until
     * the listener recolours them.
     */
    private void setTabLayout() {
        for(int i = 0 ; i< tabLayout.getTabCount(); i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(i==pager.getCurrentItem()){
                tab.setCustomView(adapter.getSelectedTabView(i));
            }else{
                tab.setCustomView(adapter.getTabView(i));
            }
        }
    }

    private void setUpViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Chooses the start page from the title argument before the tabs are built.
        int pos = getPosition(title);
        pager.setCurrentItem(pos);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case  R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.custompositionbtn:
                // Opens the editor with no FEN, title, category or description, and keeps this
                // screen on the back stack so Back returns here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, PositionSetupFragment.newInstance(null, null, null, null))
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * Purchase flags filled by updatePositions. They are only ever set to true, never reset to
     * false.
     */
    public boolean isOpeninig;
    public boolean isMiddle;
    public boolean isEnding;
    private void updatePositions() {
        // Tells the page adapter its data changed, then compares each purchased SKU id with the
        // three position SKUs.
        pager.getAdapter().notifyDataSetChanged();
        ProductSkuStore purchasePref = new ProductSkuStore();
        List<String> listSkuPurchased = purchasePref.getPurchasedSkus(getContext());
        for(String skuId: listSkuPurchased){
            if(skuId.equals(PositionUtil.POS_TITLE.opening.getSku())){
                isOpeninig = true;
            }else if(skuId.equals(PositionUtil.POS_TITLE.middle.getSku())){
                isMiddle = true;
            }else if(skuId.equals(PositionUtil.POS_TITLE.ending.getSku())){
                isEnding = true;
            }
        }
    }
    

    class ViewPagerAdapter extends FragmentPagerAdapter {
        @Override
        public int getCount() {
            return TOTAL_FRAG_COUNT;
        }

        /**
         * Builds a fresh tab view on every call. It differs from getTabView only in the blue title
         * colour. position must be 0 to 2.
         */
        public View getSelectedTabView(int position){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View customTabView = inflater.inflate(R.layout.custom_tab_layout, null);
            TextView tabtitle = customTabView.findViewById(R.id.tabtitle);
            tabtitle.setSelected(true);
            customTabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tabtitle.setText(TITLES[position]);
            tabtitle.setTextColor(getResources().getColor(R.color.blue_text_color));
            ImageView dotindicator = customTabView.findViewById(R.id.dotindicator);
            dotindicator.setImageResource(R.drawable.blue_dot);
            return customTabView;
        }

        public View getTabView(int position){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View customTabView = inflater.inflate(R.layout.custom_tab_layout, null);
            TextView tabtitle = customTabView.findViewById(R.id.tabtitle);
            tabtitle.setSelected(true);
            customTabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tabtitle.setText(TITLES[position]);
            ImageView dotindicator = customTabView.findViewById(R.id.dotindicator);
            dotindicator.setImageResource(R.drawable.blue_dot);
            return customTabView;
        }

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when a page fragment is first created, so
            // mItem follows creation, not scrolling.
            mItem = position;
            switch (position) {
                case 0:
                    return OpeningPositionScreen.newInstance(name,null);
                case 1:
                    return MiddelPositionFragment.newInstance(name,null);
                case 2:
                    return EndingPositionFragment.newInstance(name,null);
            }
            // Positions outside 0 to 2 get null. getCount keeps the pager from asking for them.
            return null;
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Compares against the POS_TITLE names, checking null first. For example, the middle name
     * gives 1, the ending name gives 2, and null or any other string gives 0, the opening page.
     */
    private int getPosition(String name) {
        if(name != null){
            if(PositionUtil.POS_TITLE.middle.getName().equals(name)){
                return 1;
            }else if(PositionUtil.POS_TITLE.ending.getName().equals(name)){
                return 2;
            }
        }
        return 0;
    }
}
