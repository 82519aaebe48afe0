/*
 * Shows the app settings screen. onCreateView inflates the layout and fills the sound switch, the
 * two effect switches, the theme button label and the version and rate texts from local
 * preferences and string resources. Every click goes through one onClick switch on view id. The
 * history privacy switch is kept in step with the Firebase Realtime Database node
 * users/<playerId>/settings: onActivityCreated sets player and then attaches a value listener,
 * toggling the switch writes gamesPrivacy back, and onDestroyView removes the listener through the
 * settingsRef saved at attach time.
 */
package com.selmetec.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.valledor.chess.R;
import com.dorvinex.chessapp.pojo.Settings;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.CommonUtils;
import com.selmetec.ScreenName;

public class AppSettingFragment extends Fragment implements View.OnClickListener {
	private TextView infoText;
	/**
	 * Picks whether an app-version click records "1" or "0" under isappupdate; it keeps the false
	 * default unless assigned elsewhere.
	 */
	private boolean updateAvailable;
	private SwitchCompat soundSwitch;
	private boolean soundEnabled;
	private Button chooseThemeButton;
	private SwitchCompat historyPrivacySwitch,proBuzzerEffectSwitch,proLedEffectSwitch;
	/**
	 * Assigned only in attachSettingsListener, so detachSettingsListener relies on attach having
	 * run first.
	 */
	private DatabaseReference settingsRef;
	/**
	 * Supplies the player id used in both the listener path and the privacy write.
	 */
	private Player player;
	private Spinner statusSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logScreenView(getActivity(), ScreenName.app_settings.name(), "AppSettingFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_app_setting, container, false);

		ImageView back1 = (ImageView) view.findViewById(R.id.back);
		TextView appVersionText;

		soundSwitch = (SwitchCompat) view.findViewById(R.id.soundswitch);
		infoText=(TextView)view.findViewById(R.id.infotext);
		RelativeLayout rateus, appversion;

		rateus = (RelativeLayout) view.findViewById(R.id.rateus);
		appversion = (RelativeLayout) view.findViewById(R.id.appversion);
		appVersionText=(TextView)view.findViewById(R.id.appversiontext);
		historyPrivacySwitch = (SwitchCompat) view.findViewById(R.id.historyprivacyswitch);

		statusSpinner = (Spinner) view.findViewById(R.id.status);
		// Must run after statusSpinner is looked up, because setupStatusSpinner uses that field.
		setupStatusSpinner();
		proBuzzerEffectSwitch=view.findViewById(R.id.probuzzereffect);
		proLedEffectSwitch=view.findViewById(R.id.proledeffect);
		chooseThemeButton=view.findViewById(R.id.choosethemebtn);
		chooseThemeButton.setOnClickListener(this);
		// updateThemeName and loadEffectPrefs read fields assigned just above, so they have to
		// follow those lookups.
		updateThemeName();
		loadEffectPrefs();
		infoText.setText(getRateText());
		appVersionText.setText(getAppVersionText());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With no stored key this defaults to true, so sound starts enabled.
		soundEnabled = sharedPref.getBoolean("issoundenable", true);
		onSettingsLoaded();
		back1.setOnClickListener(this);
		// The switch reports changes through a click listener rather than a change listener, so
		// setting its initial state here writes nothing back.
		soundSwitch.setChecked(soundEnabled);
		soundSwitch.setOnClickListener(this);

		rateus.setOnClickListener(this);
		appversion.setOnClickListener(this);
		historyPrivacySwitch.setOnClickListener(this);

		return view;
	}

	private String getAppVersionText() {
		String appVersionText = getString(R.string.app_version,
				CommonUtils.getVersionName(getContext()), CommonUtils.getVersionCode(getContext()));
		return appVersionText;
	}

	private String getRateText() {
		return getString(R.string.rate_this_app);
	}

	@Override
	public void onClick(View view) {

		// For the switches, onClick fires after the toggle, so isChecked() already returns the new
		// state.
		switch (view.getId()) {

			case R.id.back:
				getActivity().onBackPressed();
				break;
			case R.id.historyprivacyswitch:
				// The choice is stored locally as the string "1" or "0" and remotely as the int 1
				// or 0.
				if (historyPrivacySwitch.isChecked()) {
					BoardPrefs.savePref(getContext(), "historygameprivacy", "1");
					updatePrivacy(1);
				} else {
					BoardPrefs.savePref(getContext(), "historygameprivacy", "0");
					updatePrivacy(0);
				}
				break;
			case R.id.rateus:
				BoardPrefs.savePref(getContext(), "rateus", "");
				// With a network connection the in-app store helper is used; otherwise
				// CommonUtils.openPlayStore is called.
				if (AppUtils.isNetworkAvailable(getContext())) {
					AppUtils.openInAppStore(getContext());
				}else{
					CommonUtils.openPlayStore(getContext());
				}
				break;
			case R.id.appversion:
				if (updateAvailable) {
					BoardPrefs.savePref(getContext(), "isappupdate", "1");
				} else {
					BoardPrefs.savePref(getContext(), "isappupdate", "0");
				}
				if (AppUtils.isNetworkAvailable(getContext())) {
					AppUtils.openInAppStore(getContext());
				}else{
					CommonUtils.openPlayStore(getContext());
				}
				break;
			case R.id.soundswitch:

				if (soundSwitch.isChecked()) {
					// Sound is saved twice: as "1" or "0" under gamesound and as the boolean
					// issoundenable that onCreateView reads back.
					BoardPrefs.savePref(getContext(), "gamesound", "1");
					AppUtils.saveBoolean("issoundenable", true, getContext());
				} else {
					BoardPrefs.savePref(getContext(), "gamesound", "0");
					AppUtils.saveBoolean("issoundenable", false, getContext());
				}
				break;
			case R.id.choosethemebtn:
				Fragment frag=new ThemeFragment();
				// Adding to the back stack makes back return here, and onCreateView runs again, so
				// updateThemeName refreshes the label.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main,frag).addToBackStack(null).commit();
				break;
		}

	}

	private void onSettingsLoaded() {

	}

	private void loadEffectPrefs() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Both effects default to true when no value is stored.
		boolean isProledeffect = sharedPref.getBoolean("proledeffect", true);
		boolean isProbuzzereffect = sharedPref.getBoolean("probuzzereffect", true);
		proBuzzerEffectSwitch.setChecked(isProbuzzereffect);
		proLedEffectSwitch.setChecked(isProledeffect);
	}

	private void setupStatusSpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
				R.array.status_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(adapter);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing the listener keeps later snapshots from reaching the switch after its view is
		// gone.
		detachSettingsListener();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	private void updateThemeName(){
		chooseThemeButton.setText(ProductSkuStore.getSelectedTheme(getContext()));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// player must be set before attachSettingsListener, which reads its id.
		player = AppUtils.getCurrentPlayer(getContext());
		attachSettingsListener();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 refreshes the theme label; other codes change nothing here.
		if(requestCode==1){
			updateThemeName();
		}
	}

	public void detachSettingsListener(){
		// Removal needs the same listener instance and reference used in addValueEventListener.
		settingsRef.removeEventListener(settingsListener);
	}

	public void attachSettingsListener(){
		settingsRef=com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(player.getPlayerId()).child("settings");
		// The listener receives the current data once and then each later change.
		settingsRef.addValueEventListener(settingsListener);
	}
	com.google.firebase.database.ValueEventListener settingsListener=new com.google.firebase.database.ValueEventListener(){


		@Override
		public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
			// A missing settings node leaves the switch as it is.
			if(snapshot.getValue()!=null){
				Settings settings = snapshot.getValue(Settings.class);
				if(settings!=null){

					// Only gamesPrivacy 1 checks the switch; 0 or any other value unchecks it.
					if(settings.getGamesPrivacy()==1){
						historyPrivacySwitch.setChecked(true);
					}else{
						historyPrivacySwitch.setChecked(false);
					}
				}
			}
		}

		@Override
		public void onCancelled(com.google.firebase.database.DatabaseError error) {

		}
	};
	private void updatePrivacy(int privacy) {
		// Only the gamesPrivacy child is written, so other settings fields stay as they are, and
		// the settings listener then receives the new value.
		com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(player.getPlayerId()).child("settings").child("gamesPrivacy").setValue(privacy);

	}

}
