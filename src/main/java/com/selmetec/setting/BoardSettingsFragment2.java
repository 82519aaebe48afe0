/*
 * Shows and edits the settings of the board held by BleDeviceManager. buildStatus gathers default
 * shared preferences and the live connection state into a BoardCenter snapshot, and bindStatus
 * draws that snapshot onto the views. onStart sets the started flag and calls loadStatus. After
 * that, presenter callbacks (showUpdateStatus) and board callbacks (onBoardInfo,
 * onGattDisconnected) redraw the screen through updateUi or refreshConnection, and both do nothing
 * while started is false. Row clicks go through onClick. They either send a board command and save
 * a preference, or replace content_main with another fragment; the firmware check reports back
 * through onUpdateFound or onNoUpdateFound.
 */
package com.selmetec.setting;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.helper.BatteryHelper;
import com.dorvinex.chessapp.ui.BoardConnectionFragment;
import com.dorvinex.chessapp.ui.LockBoardFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.UpdateFragment;
import com.dorvinex.chessapp.ui.howtouseboard.HowToUseBoardFragment;
import com.dorvinex.chessapp.ui.registration.RegistrationFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ScreenName;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.dialogs.NoInternetDialog;
import com.selmetec.intro.BoardIntroFragment;
import com.selmetec.intro.productintro.ProductItem;
import com.selmetec.intro.productstatus.ProductStatusView;
import com.selmetec.intro.productstatus.ProductStatusViewModel;
import com.selmetec.profile.ProfileHelper;
import com.selmetec.squareoffpro.ProUpdateFragment;
import com.selmetec.squareoffpro.ProUpdateInfoFragment;
import com.selmetec.store.StoreFragment;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * The fragment acts as the presenter's view, the settings dialog callback, the profile and update
 * listener, and the click listener for every row, so all these results come back to this one
 * instance.
 */
public class BoardSettingsFragment2 extends BoardConnectionFragment implements ProductStatusView, BoardSettingsCallback,
  ProfileHelper.UpdateListener, View.OnClickListener {

  RelativeLayout howToPlayRow;
  RelativeLayout quickTourRow;
  RelativeLayout lockBoardRow;
  TextView updateAvailText;
  SwitchCompat boardSoundSwitch;
  RelativeLayout warrantyRow;
  ImageView warrantyIcon;
  ProgressBar progressBar;
  TextView warrantyStatusText;
  TextView boardNameText;
  TextView boardNameValue;
  TextView macIdText;
  ImageView boardImage;
  private Player player3;
  Button disconnectButton;
  RelativeLayout firmwareUpgradeRow;
  ImageView firmwareUpdateIcon;
  RelativeLayout boardSoundRow;
  RelativeLayout macIdRow;
  ImageView batteryIcon;
  TextView batteryText;
  RelativeLayout boardNameRow;
  TextView firmwareVersionText;
  RelativeLayout manualParkingRow;
  SwitchCompat manualParkingSwitch;
  SwitchCompat connectionSwitch;
  RelativeLayout connectionRow;
  /**
   * Last update status reported by the presenter; it stays null until the first showUpdateStatus
   * call. While set, it replaces the status that buildStatus works out.
   */
  private ProductStatusView.UpdateStatus productStatus;
  /**
   * True only between onStart and onStop; updateUi and refreshConnection check it so that
   * callbacks arriving while the fragment is stopped do not touch the views.
   */
  private boolean started;
  /**
   * A new one is created on each firmware upgrade click, and onStop cancels whichever one is
   * current.
   */
  private ProfileHelper profileHelper;
  private ProgressBar updateProgressBar;
  /**
   * Text colors taken from the layout before any change, so bindStatus can undo the grey set for
   * the not connected state.
   */
  private ColorStateList updateAvailTextColors;
  private ProductStatusViewModel productStatusPresenter;
  /**
   * Counts taps on the board image toward the hidden advanced dialog; see the boardimg case in
   * onClick.
   */
  private int boardImageClicks;
  ImageView backButton;

  /**
   * Creates a new instance of this fragment.
   *
   * @return A new instance of this fragment.
   */
  public static Fragment newInstance() {
    // The arguments bundle is empty; it is set so the fragment always has arguments after being
    // recreated.
    Fragment fragment = new BoardSettingsFragment2();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The product item comes from the presenter, and its name is replaced with the name of the
   * connected device. Registration starts here only when a board is connected; otherwise
   * onBoardInfo starts it once the board reports in. The screen is drawn either way.
   */
  private void loadStatus() {
    ProductItem item = productStatusPresenter.currentProduct(getContext());

    String boardName = BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice);
    item.setName(boardName);

    if (BleDeviceManager.getInstance().isConnected()) {
      productStatusPresenter.startRegistration(getContext(), getActivity(), item);
    }
    updateUi();
  }

  private void showBoardSettingDialog() {
    BoardSettingDialog dialog = new BoardSettingDialog();
    dialog.show(getChildFragmentManager(), "dialog");
  }

  /**
   * Opens only for pro or pro plus boards; any other board returns at once. The tap counter in
   * onClick is reset either way.
   */
  private void showAdvancedDialog() {
    if (!BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice) && !BoardUtil.isProPlusBoard(
      BleDeviceManager.getInstance().connectedDevice)) {
      return;
    }
    BoardVersionDialog dialog = new BoardVersionDialog();
    dialog.show(getChildFragmentManager(), "dialog");
  }

  /**
   * Lighter than updateUi: it redraws from a fresh snapshot, ignores any stored productStatus and
   * saves nothing, then sets the connection switch to match the manager.
   */
  private void refreshConnection() {
    if (started) {
      bindStatus(buildStatus());
      if (BleDeviceManager.getInstance().isConnected()) {
        connectionSwitch.setChecked(true);
      } else {
        connectionSwitch.setChecked(false);
      }
    }
  }

  /**
   * A stored productStatus replaces the checking or notconnected status from buildStatus, even
   * when the board is disconnected. The status is saved through the presenter after drawing.
   */
  private void updateUi() {
    if (!started) {
      return;
    }
    BoardCenter status = buildStatus();
    if (productStatus != null) {
      status.updateStatus = productStatus;
    }

    bindStatus(status);
    productStatusPresenter.saveUpdateStatus(getContext(), productStatus);
  }

  private void bindViews(View view) {

    howToPlayRow = (RelativeLayout) view.findViewById(R.id.howtoplay);
    quickTourRow = (RelativeLayout) view.findViewById(R.id.quicktour);
    lockBoardRow = (RelativeLayout) view.findViewById(R.id.locktheboard);
    firmwareUpdateIcon = (ImageView) view.findViewById(R.id.firmwareupdateicon);
    updateAvailText = (TextView) view.findViewById(R.id.updateavailtext);
    // Taken here, before bindStatus can turn the text grey, so the layout's own colors can be
    // restored later.
    updateAvailTextColors = updateAvailText.getTextColors();
    boardSoundSwitch = (SwitchCompat) view.findViewById(R.id.boardsoundswitch);
    warrantyIcon = (ImageView) view.findViewById(R.id.warrantyicon);
    warrantyStatusText = (TextView) view.findViewById(R.id.warrantystatustext);
    boardNameText = (TextView) view.findViewById(R.id.brdname);
    boardNameValue = (TextView) view.findViewById(R.id.boardname);
    macIdText = (TextView) view.findViewById(R.id.macid);
    warrantyRow = (RelativeLayout) view.findViewById(R.id.warrantyrow);
    progressBar = (ProgressBar) view.findViewById(R.id.progress);
    boardImage = (ImageView) view.findViewById(R.id.boardimg);
    firmwareUpgradeRow = (RelativeLayout) view.findViewById(R.id.firmwareupgraderow);
    boardSoundRow = (RelativeLayout) view.findViewById(R.id.boardsoundrow);
    macIdRow = (RelativeLayout) view.findViewById(R.id.macidrow);
    boardNameRow = (RelativeLayout) view.findViewById(R.id.boardnamerow);
    batteryIcon = (ImageView) view.findViewById(R.id.batteryicon);
    batteryText = (TextView) view.findViewById(R.id.batterytext);
    manualParkingRow = (RelativeLayout) view.findViewById(R.id.manualparkingrow);
    manualParkingSwitch = (SwitchCompat) view.findViewById(R.id.manualparkingswitch);
    disconnectButton = (Button) view.findViewById(R.id.disconnect);
    firmwareVersionText = (TextView) view.findViewById(R.id.firmwareversion);
    connectionRow = (RelativeLayout) view.findViewById(R.id.connectionrow);
    connectionSwitch = (SwitchCompat) view.findViewById(R.id.connectionswitch);

    howToPlayRow.setOnClickListener(this);
    quickTourRow.setOnClickListener(this);
    lockBoardRow.setOnClickListener(this);
    warrantyRow.setOnClickListener(this);
    firmwareUpgradeRow.setOnClickListener(this);
    boardSoundSwitch.setOnClickListener(this);
    manualParkingSwitch.setOnClickListener(this);
    disconnectButton.setOnClickListener(this);
    connectionSwitch.setOnClickListener(this);
    boardImage.setOnClickListener(this);

    // With DFU support the sound switch is hidden, and a tap on the whole row opens the settings
    // dialog through setBoardSound. Without it the switch is visible and the row itself ignores
    // clicks.
    if (BoardUtil.isDfuSupported()) {
      boardSoundSwitch.setVisibility(View.GONE);
      boardSoundRow.setOnClickListener(this);
    } else {
      boardSoundSwitch.setVisibility(View.VISIBLE);
      boardSoundRow.setOnClickListener(null);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The player must be loaded before the presenter is built, because the presenter receives it
    // and onProfileLoaded and startFirmwareUpgrade use its id.
    player3 = AppUtils.getPlayer(getContext());

    productStatusPresenter = new ProductStatusViewModel(this, player3);

    //resets the connected device saved
    BleDeviceManager.getInstance().setStoredAddress(null);

    AppUtils.logScreenView(getActivity(), ScreenName.board_settings.name(), "BoardCenter");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_board_center, container, false);
    updateProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
    backButton = (ImageView) view.findViewById(R.id.back);

    bindViews(view);
    refreshConnection();

    backButton.setOnClickListener(this);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Set before loadStatus, because updateUi inside loadStatus returns early while started is
    // false.
    started = true;
    loadStatus();
  }

  @Override
  public void onStop() {
    super.onStop();
    started = false;
    // Null until the first firmware upgrade click, so the check is needed.
    if (profileHelper != null) {
      profileHelper.cancel();
    }
  }

  /**
   * Builds a fresh snapshot from preferences and the manager each time, so the result reflects
   * values saved since the last call, such as a version written by onBoardInfo.
   */
  BoardCenter buildStatus() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
    boolean boardSound = settings.getBoolean("board_sound_setting", true);
    String macid = settings.getString("macid", null);
    // warranty status
    boolean boardRegistered = settings.getBoolean("isboardregistered", false);
    // manual parking setting
    boolean manualParking = settings.getBoolean("ismanualparking", false);
    // version
    String version = settings.getString("version", null);

    // A stored mac id wins; when none is stored, the command object picked for
    // MainActivity.defaultLabel supplies one.
    String macId = macid != null ? macid : BoardCommand.selectCommandForVersion(
      MainActivity.defaultLabel).getMacId();
    String boardName = BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice);

    BoardCenter center = new BoardCenter();
    center.boardName = boardName;
    center.boardSound = boardSound;
    center.macId = macId;
    center.registered = boardRegistered;
    // Starts as checking and becomes notconnected below when no board is connected; updateUi may
    // replace it with the presenter's status.
    center.updateStatus = ProductStatusView.UpdateStatus.checking;
    center.manualParking = manualParking;
    center.imageRes = ProductStatusViewModel.detectProduct(requireContext()).getImageRes();
    center.firmwareVersion = version;

    // manual parking needs board firmware 401 or newer
    if (BoardCommand.isAtLeast401(MainActivity.defaultLabel) && !
      BoardUtil.isManualParkingUnsupported(BleDeviceManager.getInstance().connectedDevice)) {
      center.manualParkingSupported = true;
    } else {
      center.manualParkingSupported = false;
    }

    // Locking needs both a board that is not basic and a live connection. A basic board, or any
    // board while disconnected, hides the lock row.
    if (!BoardUtil.isBasicBoard(BleDeviceManager.getInstance().connectedDevice) && BleDeviceManager.getInstance().isConnected()) {
      center.lockSupported = true;
    } else {
      center.lockSupported = false;
    }

    if (!BleDeviceManager.getInstance().isConnected()) {
      center.connected = false;
      center.updateStatus = ProductStatusView.UpdateStatus.notconnected;
    } else {
      center.connected = true;
    }

    return center;
  }

  /**
   * Every view is set in both branches of each choice, so calling this again with a new snapshot
   * fully replaces the previous state.
   */
  void bindStatus(BoardCenter center) {

    boardNameText.setText(center.boardName);
    boardNameValue.setText(center.boardName);
    macIdText.setText(center.macId);
    boardImage.setImageResource(center.imageRes);
    String versionString = getString(R.string.firmware_upgrade) + "(" + center.firmwareVersion + ")";
    firmwareVersionText.setText(versionString);

    if (center.boardSound) {
      boardSoundSwitch.setChecked(true);
    } else {
      boardSoundSwitch.setChecked(false);
    }

    if (BoardUtil.isBasicBoard(BleDeviceManager.getInstance().connectedDevice)) {
      quickTourRow.setVisibility(View.GONE);
    } else {
      quickTourRow.setVisibility(View.VISIBLE);
    }

    // update status
    updateAvailText.setTextColor(updateAvailTextColors);
    // Four cases: updateavailable shows the refresh icon, checking shows the spinner, notconnected
    // greys the text and hides both, and any other status counts as up to date with the success
    // icon.
    if (center.updateStatus == ProductStatusView.UpdateStatus.updateavailable) {
      updateAvailText.setText(R.string.update_available);
      firmwareUpdateIcon.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      firmwareUpdateIcon.setImageResource(R.drawable.refresh_cycle_icon);
    } else if (center.updateStatus == ProductStatusView.UpdateStatus.checking) {
      firmwareUpdateIcon.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      updateAvailText.setText(R.string.checking);
    } else if (center.updateStatus == ProductStatusView.UpdateStatus.notconnected) {
      updateAvailText.setText(R.string.not_connected);
      updateAvailText.setTextColor(Color.parseColor("#898989"));
      firmwareUpdateIcon.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      firmwareUpdateIcon.setVisibility(View.GONE);
    } else {
      updateAvailText.setText(R.string.updated);
      firmwareUpdateIcon.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      firmwareUpdateIcon.setImageResource(R.drawable.success_status);
    }

    //registration is successfull
    if (center.registered) {
      warrantyStatusText.setText(R.string.done);
      warrantyStatusText.setTextColor(Color.parseColor("#35C759"));
      warrantyIcon.setImageResource(R.drawable.success_status);
      warrantyRow.setEnabled(false);
    } else {
      warrantyStatusText.setText(R.string.pending);
      warrantyStatusText.setTextColor(Color.parseColor("#FDB435"));
      warrantyIcon.setImageResource(R.drawable.alert_status);
      warrantyRow.setEnabled(true);
    }

    if (center.lockSupported) {
      lockBoardRow.setVisibility(View.VISIBLE);
    } else {
      lockBoardRow.setVisibility(View.GONE);
    }

    if (center.manualParkingSupported) {
      manualParkingRow.setVisibility(View.VISIBLE);
    } else {
      manualParkingRow.setVisibility(View.GONE);
    }

    manualParkingSwitch.setChecked(center.manualParking);

    // Prefers the manager's board value; a value of 0 falls back to the battery helper's percent.
    // For example, a board value of 0 and a helper value of 75 draw the icon for 75. A final value
    // of 0 or below hides the icon. The text is filled in but always left hidden.
    if (BleDeviceManager.getInstance().isConnected()) {
      Integer bv = BleDeviceManager.getInstance().getBoardValue();
      if (bv.intValue() == 0) {
        bv = BatteryHelper.getInstance().batteryPercent;
      }
      if (bv.intValue() > 0) {
        batteryIcon.setVisibility(View.VISIBLE);
        batteryText.setVisibility(View.GONE);
        batteryIcon.setImageResource(AppUtils.getBatteryIcon(bv));
        batteryText.setText(String.valueOf(bv));
      } else {
        batteryIcon.setVisibility(View.GONE);
        batteryText.setVisibility(View.GONE);
      }
    } else {
      batteryIcon.setVisibility(View.GONE);
      batteryText.setVisibility(View.GONE);
    }

    if (center.connected) {
      disconnectButton.setVisibility(View.VISIBLE);
      connectionRow.setVisibility(View.GONE);
    } else {
      connectionRow.setVisibility(View.VISIBLE);
      disconnectButton.setVisibility(View.GONE);
    }

    // Runs after the warranty block, so when disconnected it overrides the warranty row's enabled
    // state. The sound row is dimmed here but its enabled state is not changed.
    if (!center.connected) {
      boardSoundSwitch.setEnabled(false);
      quickTourRow.setEnabled(false);
      lockBoardRow.setEnabled(false);
      warrantyRow.setEnabled(false);
      firmwareUpgradeRow.setEnabled(false);
      manualParkingRow.setEnabled(false);

      //disabled
      boardSoundSwitch.setAlpha(0.5f);
      quickTourRow.setAlpha(0.5f);
      lockBoardRow.setAlpha(0.5f);
      warrantyRow.setAlpha(0.5f);
      firmwareUpgradeRow.setAlpha(0.5f);
      boardSoundRow.setAlpha(0.5f);
      manualParkingRow.setAlpha(0.5f);
    } else {
      boardSoundSwitch.setAlpha(1f);
      quickTourRow.setAlpha(1f);
      lockBoardRow.setAlpha(1f);
      warrantyRow.setAlpha(1f);
      firmwareUpgradeRow.setAlpha(1f);
      boardSoundRow.setAlpha(1f);
      manualParkingRow.setAlpha(1f);
    }

    // The name and mac id rows are always drawn at 0.8 alpha, whatever the connection state.
    boardNameRow.setAlpha(0.8f);
    macIdRow.setAlpha(0.8f);
  }

  @Override
  public void showLoading(boolean visible) {
  }

  @Override
  public void onProfileLoaded() {
    // Uses the helper created in startFirmwareUpgrade and runs the same update check as that
    // method, using the profile's name and email.
    String name = profileHelper.getUserName();
    String macId = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).getMacId();
    String email = profileHelper.getEmail();
    String boardCode = BoardUtils.getBoardCode(BleDeviceManager.getInstance().connectedDevice);
    profileHelper.checkForUpdate(macId, name, boardCode, email, player3.getPlayerId(), "1.0.12");
  }

  @Override
  public void showWifiPrompt( ) {
    DialogFragment dialogFragment = NoInternetDialog.newInstance(null,
      getString(R.string.havent_setup_a_wifi),
      getString(R.string.yes_please));
    dialogFragment.show(getChildFragmentManager(), "dialog");
  }

  @Override
  public void showProductInfo(ProductItem info) {
  }

  @Override
  public void showUpdateStatus(ProductStatusView.UpdateStatus updated) {
    // If the fragment is stopped, updateUi does nothing, but the status is kept and applied by the
    // next onStart through loadStatus.
    this.productStatus = updated;
    updateUi();
  }

  @Override
  public void showConnectionError( ) {
  }

  @Override
  public void onClick(View v) {
    // Every case reads the view's id, so each id here must match the one given to
    // setOnClickListener in bindViews or onCreateView.
    switch (v.getId()) {
      case R.id.boardsoundrow:
        // The row and the switch both pass the switch's state. For the switch this is the new
        // state, since a compound button toggles before its click listener runs; with DFU support
        // setBoardSound ignores the value.
        setBoardSound(boardSoundSwitch.isChecked());
        break;
      case R.id.back:
        getActivity().onBackPressed();
        break;
      case R.id.boardsoundswitch:
        setBoardSound(boardSoundSwitch.isChecked());
        break;
      case R.id.howtoplay:
        openStore();
        break;
      case R.id.quicktour:
        openQuickTour();
        break;
      case R.id.firmwareupgraderow:
        startFirmwareUpgrade();
        break;
      case R.id.warrantyrow:
        openWarranty();
        break;
      case R.id.manualparkingswitch:
        setManualParking(manualParkingSwitch.isChecked());
        break;
      case R.id.locktheboard:
        openLockBoard();
        break;
      case R.id.disconnect:
        disconnectBoard();
        break;
      case R.id.connectionswitch:
        setConnection(connectionSwitch.isChecked());
        break;
      case R.id.boardimg:
        // The third tap makes the count 3, which is above 2, so the dialog is tried and the count
        // returns to 0. Taps 1 and 2 do nothing.
        boardImageClicks++;
        if (boardImageClicks > 2) {
          showAdvancedDialog();
          boardImageClicks = 0;
        }
        break;
    }
  }

  @Override
  protected void onDfuStart( ) {
  }

  /**
   * With DFU support, the choice is left to the settings dialog. Otherwise the sound command goes
   * to the board and the same preference key that buildStatus reads is updated, so the next redraw
   * matches.
   */
  public void setBoardSound(boolean enabled) {
    if (BoardUtil.isDfuSupported()) {
      showBoardSettingDialog();
    } else {
      if (enabled) {
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAction(
          BoardCommand.BoardAction.soundon);
        AppUtils.putBoolean("board_sound_setting", true, getContext());
      } else {
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAction(
          BoardCommand.BoardAction.soundoff);
        AppUtils.putBoolean("board_sound_setting", false, getContext());
      }
    }
  }

  /**
   * Only turning the switch on has an effect; turning it off does nothing here. Connection starts
   * through initDfu only after the BLE permission check passes.
   */
  public void setConnection(boolean enabled) {
    if (enabled) {
      if (AppUtils.checkBlePermissions(getContext(), (AppCompatActivity) getActivity())) {
        getMainActivity().isRunning = true;
        initDfu();
      }
    }
  }

  /**
   * Shuts the manager down only if it is connected, redraws so the rows show as disconnected, and
   * then leaves the screen through the activity's back handling.
   */
  public void disconnectBoard() {
    if (BleDeviceManager.getInstance().isConnected()) {
      BleDeviceManager.getInstance().shutdown();
    }
    refreshConnection();
    if (getActivity() != null) {
      getActivity().onBackPressed();
    }
  }

  /**
   * Pro and pro plus boards get the board intro, other boards that are not basic get the
   * how-to-use guide, and basic boards or a missing connection do nothing.
   */
  public void openQuickTour() {
    if (BleDeviceManager.getInstance().isConnected()) {
      if (BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice) || BoardUtil.isProPlusBoard(
        BleDeviceManager.getInstance().connectedDevice)) {
        BoardIntroFragment introFragment = new BoardIntroFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, introFragment).addToBackStack(
          null).commit();
      } else if (!BoardUtil.isBasicBoard(BleDeviceManager.getInstance().connectedDevice)) {
        HowToUseBoardFragment howToUseBoardFragment = HowToUseBoardFragment.newInstance(null, 0, true);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, howToUseBoardFragment).addToBackStack(
          null).commit();
      }
    }
  }

  public void openWarranty() {
    RegistrationFragment registrationFragment = new RegistrationFragment();
    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, registrationFragment).addToBackStack(null).commit();
  }

  public void startFirmwareUpgrade() {
    // Boards that support pro updates check with the server through the profile helper, and the
    // progress bar stays visible until onUpdateFound or onNoUpdateFound hides it. Other boards
    // open the update screen directly, but only when connected.
    profileHelper = new ProfileHelper(getContext(), this);
    if (BoardUtil.supportsProUpdate(BleDeviceManager.getInstance().connectedDevice)) {
      profileHelper.loadProfile();
      String name = profileHelper.getUserName();
      String email = profileHelper.getEmail();
      String macId =
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).getMacId();
      String boardCode = BoardUtils.getBoardCode(BleDeviceManager.getInstance().connectedDevice);
      profileHelper.checkForUpdate(macId, name, boardCode, email,
        player3.getPlayerId(), "1.0.12");
      updateProgressBar.setVisibility(View.VISIBLE);
    } else {

      if (BleDeviceManager.getInstance() != null &&
        BleDeviceManager.getInstance().isConnected()) {
        AppUtils.log("UPF clk on brd on connected");
        ErrorLogger.getInstance().appendLog("clk on brd on connected");
        // Clears the stored firmwareupgrade value before the update screen opens.
        BoardPrefs.savePref(getContext(), "firmwareupgrade", "");
        UpdateFragment updateFragment = UpdateFragment.newInstance(false);
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, updateFragment, "updatefragment").commit();
      } else {
        AppUtils.log("UPF clk on brd not connected");
        Toast.makeText(getContext(), R.string.connect_to_selmetec_to_proceed, Toast.LENGTH_LONG).show();
      }
    }
  }

  public void openLockBoard() {
    LockBoardFragment lockBoardFragment = new LockBoardFragment();
    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, lockBoardFragment).addToBackStack(null).commit();
  }

  /**
   * Writes the setting in two places: the string preference as "1" or "0", and the boolean that
   * buildStatus reads for the switch. No command is sent to the board here.
   */
  public void setManualParking(boolean isChecked) {
    if (isChecked) {
      BoardPrefs.savePref(getContext(), "manualparking", "1");
      AppUtils.putBoolean("ismanualparking", true, getContext());
    } else {
      BoardPrefs.savePref(getContext(), "manualparking", "0");
      AppUtils.putBoolean("ismanualparking", false, getContext());
    }
  }

  @Override
  public void connectToDevice(ScanResult result) {
  }

  @Override
  public void onBoardInfo(String boardName, String version, String macId, String hardwareId) {
    // Board info means the connection is live. The versions read are kept where buildStatus and the
    // update check read them. Registration, skipped in loadStatus while disconnected, is started
    // here. It is guarded by getContext() because the callback may arrive after the fragment is
    // detached.
    if (getContext() != null) {
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("version", version).putString("hwversion", hardwareId).apply();
      refreshConnection();
      ProductItem item = productStatusPresenter.currentProduct(getContext());
      productStatusPresenter.startRegistration(getContext(), getActivity(), item);
    }
  }

  @Override
  public void onBoardReset( ) {

  }

  @Override
  public void onGattDisconnected( ) {
    // Redraws after the base class handles the disconnect, so the switch shows off, the rows are
    // dimmed and the battery is hidden.
    super.onGattDisconnected();
    refreshConnection();
  }

  @Override
  public void onConnecting(ScanResult scannedBoard) {
  }

  /**
   * Reached from the how-to-play row. With no network a dialog is shown; otherwise the store
   * replaces content_main.
   */
  private void openStore() {
    int networkStatus = AppUtils.getNetworkType(getContext());
    // 0 means no network connection
    if (networkStatus == 0) {
      DialogFragment dialogFragment = NoInternetDialog.newInstance(getString(R.string.no_internet), getString(R.string.there_is_no_internet_available_please_check_the_internet_connection), getString(R.string.game_loss_expression));
      dialogFragment.show(getChildFragmentManager(), "nointernet");
    } else {
      StoreFragment storeFragment = StoreFragment.newInstance();
      getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
        .replace(R.id.content_main, storeFragment, "store")
        .commit();
    }
  }

  @Override
  public void onUpdateFound(String fileURL, String version) {
    // The flag is saved only while the fragment is attached. A non-null file URL opens the update
    // info screen with the helper's pro update data.
    if (getContext() != null) {
      SharedPreferences.Editor pref =
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
      pref.putBoolean("hasboardupdate", true);
      pref.apply();

    }
    updateProgressBar.setVisibility(View.GONE);
    if (fileURL != null && getActivity() != null) {
      ProUpdateInfoFragment proUpdateFragmentInfo = ProUpdateInfoFragment.newInstance(profileHelper.getProUpdate());
      getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, proUpdateFragmentInfo, "proupdateinfo").addToBackStack(null).commit();
    } else {
      // With no file URL, this fixed command goes to the board before the update screen opens with
      // no arguments.
      BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
        .sendCommand("2#*");
      ProUpdateFragment updateFragment = ProUpdateFragment.newInstance(null, false);
      getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, updateFragment, "squareoffpro").addToBackStack(null).commit();
    }
  }

  @Override
  public void onNoUpdateFound(String url, String version) {
    // Saves that no board update exists, hides the progress bar and tells the user.
    if (getContext() != null) {
      SharedPreferences.Editor pref =
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
      pref.putBoolean("hasboardupdate", false);
      pref.apply();
    }
    updateProgressBar.setVisibility(View.GONE);
    Toast.makeText(getContext(), R.string.no_updates_available, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onDismiss( ) {
    // Any dismissal shows the generic error message.
    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onStatusText(String statusText) {

  }
}
