package br.tv.ole.core_view.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.persistence.entities.Message;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.MyDevicesGridAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener,
  ChannelLoader.ChannelLoaderListener {
  private final Handler handler = new Handler();
  private final StringBuilder parentalControlPassword = new StringBuilder();
  private View currentMenuButton;
  private boolean menuParentalControlBlocked = true;
  private boolean parentalControlCheckPassword = true;
  private Runnable parentalControlAction;
  private String parentalControlNewPassword;
  private RelativeLayout menuContainer;
  private TextView parentalControlBlocked, parentalControlDigit1, parentalControlDigit2, parentalControlDigit3,
    parentalControlDigit4;
  private void showMessageMenu(View button) {
    showMenu(button);
    menuContainer.findViewById(R.id.menuButtonMessages).performClick();
  }

  private boolean onButtonNewDeviceClick(MenuItem item) {
    if (item.getItemId() == R.id.new_device_read) {
      newDeviceReadQRCode();
    } else if (item.getItemId() == R.id.new_device_generate) {
      newDeviceGenerateQRCode();
    }
    return true;
  }

  private void newDeviceReadQRCode() {
    getMainActivity().activate(null);
  }

  private void newDeviceGenerateQRCode() {
    // Tag and image are cleared first, so callbacks for an earlier hash cannot match while the new
    // one loads.
    menuContainer.findViewById(R.id.deviceActivationCode).setTag(null);
    ((ImageView) menuContainer.findViewById(R.id.deviceActivationCode)).setImageBitmap(null);
    ((TextView) menuContainer.findViewById(R.id.deviceActivationMessage)).setText(R.string.loading);
    menuContainer.findViewById(R.id.menuPaneNewDevice).setVisibility(View.VISIBLE);
    // Focus moves to the back button before the devices pane that held it is hidden.
    menuContainer.findViewById(R.id.menuButtonNewDeviceBack).requestFocus();
    menuContainer.findViewById(R.id.menuPaneMyDevices).setVisibility(View.GONE);
    getMainActivity().getAuthentication().getDeviceActivationHash();
  }

  // D-pad right moves the focus into the pane that is currently shown
  private boolean onMenuParentalControlButtonOnKeyEvent(KeyEvent keyEvent) {
    // Only key-down is handled, so one press moves focus once. The first visible pane in this
    // order wins; with none visible the event is left to default handling.
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
      if (menuContainer.findViewById(R.id.menuPaneAudio).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuOptionAudioDubbed).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneSubtitle).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuOptionSubtitleActive).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneVideo).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuOptionVideoAutomatic).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneParentalControlPassword).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.parentalControlNumber0).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneParentalControlOptions).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.unblockAgeL).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMessages).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.messagesGrid).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.messageBack).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMyDevices).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuButtonNewDevice).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMyAccount).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuButtonChangePassword).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMyAccountChangePassword).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuMyAccountCurrentPassword).requestFocus();
        return true;
      }
    }
    return false;
  }
  private void menuShowMessage(View item) {
    Message message = (Message) item.getTag();
    String messageSent = new SimpleDateFormat(getString(R.string.full_date_format), Locale.getDefault()).format(new Date(message.getSent()));
    // Upper-cases the first character only. An empty formatted date would make substring throw.
    messageSent = messageSent.substring(0, 1).toUpperCase() + messageSent.substring(1);
    ((TextView) menuContainer.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageTitle)).setText(message.getTitle());
    ((TextView) menuContainer.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageSent)).setText(messageSent);
    ((TextView) menuContainer.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageContent)).setText(message.getContent());
    menuContainer.findViewById(R.id.menuPaneViewMessage).setVisibility(View.VISIBLE);
    menuContainer.findViewById(R.id.menuPaneViewMessage).setTag(message);
    menuContainer.findViewById(R.id.messageBack).setTag(item);
    menuContainer.findViewById(R.id.messageBack).requestFocus();
    menuContainer.findViewById(R.id.menuPaneMessages).setVisibility(View.GONE);
    // Messages already read are not scheduled again.
    if (message.getRead() == 0) {
      // mark as read only if the message is still shown after five seconds
      handler.postDelayed(() -> {
        // The tag is compared by identity, so opening another message within the five seconds, or
        // leaving the pane, cancels the mark. The null check covers a menu that is gone by the
        // time the delay ends.
        if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE
            && menuContainer.findViewById(R.id.menuPaneViewMessage).getTag() == message) {
          getMainActivity().getMessageLoader().setRead(message);
        }
      }, 5000L);
    }
  }

  public void updateMessageCount(int unread) {
    // Safe to call before the menu views exist; the update is then skipped.
    if (menuContainer != null) {
      TextView counter = menuContainer.findViewById(R.id.messagesCount);
      if (counter != null) {
        counter.setText(getString(R.string.messages_count, unread));
      }
    }
  }
  private void menuButtonFocusChange(View view, boolean activated) {
    Log.i("FragmentVideo", "menuButtonFocusChange(focus: " + activated + ",  view.isSelected(): " + view.isSelected() + ")");
    // Clicks only when the button is not yet selected. menuButtonClick ends by focusing the
    // button, and other code refocuses the selected button, so without this guard each focus would
    // rerun the click and reset the panes and the pending parental action.
    if (activated && !view.isSelected()) {
      view.performClick();
    }
  }

  private void menuButtonClick(View button) {
    currentMenuButton = button;
    getMainActivity().getAuthentication().stopDeviceActivationCheck();
    // Drops any pending password-prompt action so it cannot run after the menu changes.
    parentalControlAction = null;
    menuContainer.findViewById(R.id.menuButtonAudio).setSelected(button.getId() == R.id.menuButtonAudio);
    menuContainer.findViewById(R.id.menuButtonSubtitle).setSelected(button.getId() == R.id.menuButtonSubtitle);
    menuContainer.findViewById(R.id.menuButtonVideo).setSelected(button.getId() == R.id.menuButtonVideo);
    menuContainer.findViewById(R.id.menuButtonParentalControl).setSelected(button.getId() == R.id.menuButtonParentalControl);
    menuContainer.findViewById(R.id.menuButtonMessages).setSelected(button.getId() == R.id.menuButtonMessages);
    menuContainer.findViewById(R.id.menuButtonMyDevices).setSelected(button.getId() == R.id.menuButtonMyDevices);
    menuContainer.findViewById(R.id.menuButtonMyAccount).setSelected(button.getId() == R.id.menuButtonMyAccount);
    menuContainer.findViewById(R.id.menuPaneAudio).setVisibility(button.getId() == R.id.menuButtonAudio ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneSubtitle).setVisibility(button.getId() == R.id.menuButtonSubtitle ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneVideo).setVisibility(button.getId() == R.id.menuButtonVideo ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(button.getId() == R.id.menuButtonParentalControl ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneMessages).setVisibility(button.getId() == R.id.menuButtonMessages ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneMyDevices).setVisibility(button.getId() == R.id.menuButtonMyDevices ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneMyAccount).setVisibility(button.getId() == R.id.menuButtonMyAccount ? View.VISIBLE : View.GONE);
    // Sub-panes are always hidden; only the top-level pane follows the clicked button.
    menuContainer.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.GONE);
    menuContainer.findViewById(R.id.menuPaneNewDevice).setVisibility(View.GONE);
    menuContainer.findViewById(R.id.menuPaneViewMessage).setVisibility(View.GONE);
    menuContainer.findViewById(R.id.menuPaneMyAccountChangePassword).setVisibility(View.GONE);
    if (button.getId() == R.id.menuButtonParentalControl) {
      // The password is asked only until it is entered once; later visits go straight to the
      // options.
      if (menuParentalControlBlocked) {
        showMenuParentalControlPassword(() -> {
          menuParentalControlBlocked = false;
          menuContainer.findViewById(R.id.menuButtonParentalControl).requestFocus();
          showMenuParentalControlOptions();
        }, true, R.string.parental_control);
      } else {
        showMenuParentalControlOptions();
      }
    } else if (button.getId() == R.id.menuButtonMessages) {
      ((GridView) menuContainer.findViewById(R.id.messagesGrid)).setSelection(0);
    } else if (button.getId() == R.id.menuButtonMyDevices) {
      ((MyDevicesGridAdapter) ((GridView) menuContainer.findViewById(R.id.myDevicesGrid)).getAdapter()).update();
      ((GridView) menuContainer.findViewById(R.id.myDevicesGrid)).setSelection(0);
    } else if (button.getId() == R.id.menuButtonMyAccount) {
      ((TextView) menuContainer.findViewById(R.id.myAccountName)).setText(getMainActivity().getAuthentication().getAccountName());
      ((TextView) menuContainer.findViewById(R.id.myAccountUsername)).setText(getMainActivity().getAuthentication().getUsername());
      ((TextView) menuContainer.findViewById(R.id.myAccountSerial)).setText(getMainActivity().getAuthentication().getMacAddress());
      ((TextView) menuContainer.findViewById(R.id.myAccountVersion)).setText(getMainActivity().getAuthentication().getVersionName());
      ((TextView) menuContainer.findViewById(R.id.menuMyAccountMessage)).setText("");
      // Password change needs a username, and logout is off under hardware authentication.
      menuContainer.findViewById(R.id.menuButtonChangePassword).setEnabled(getMainActivity().getAuthentication().hasUsername());
      menuContainer.findViewById(R.id.menuButtonLogout).setEnabled(!getMainActivity().getAuthentication().hasHardwareAuthentication());
    }
    button.requestFocus();
  }

  public void updateMyDevicesSelection(int selectionCount) {
    if (menuContainer != null) {
      // Removing needs at least one selected device.
      menuContainer.findViewById(R.id.menuButtonRemoveDevice).setEnabled(selectionCount > 0);
    }
  }

  public void updateMyDevicesCount(int used, int available) {
    if (menuContainer != null) {
      ((TextView) menuContainer.findViewById(R.id.myDevicesInfoDevicesCount)).setText(getString(R.string.devices_count, used, available));
      // Adding a device is allowed only while slots remain, e.g. used 3 of 3 disables it.
      menuContainer.findViewById(R.id.menuButtonNewDevice).setEnabled(available > used);
    }
  }

  public void deviceActivationHashUpdated(String hash) {
    // Posted so the views are touched on the handler's thread, the one that created this fragment.
    handler.post(() -> {
      if (menuContainer != null) {
        ImageView qrcodeImageView = menuContainer.findViewById(R.id.deviceActivationCode);
        // Same 200 x 200 size as the encoded matrix. If encoding throws, this empty bitmap is
        // still shown and the hash still tagged.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
          BitMatrix bitMatrix = qrCodeWriter.encode(hash, BarcodeFormat.QR_CODE, 200, 200);
          for (int x = 0; x < bitMatrix.getWidth(); x++) {
            for (int y = 0; y < bitMatrix.getHeight(); y++) {
              bitmap.setPixel(x, y, (bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE));
            }
          }
        } catch (WriterException e) {
          e.printStackTrace();
        }
        // The hash in the tag lets the expired and activated callbacks act only on the code that
        // is currently displayed.
        qrcodeImageView.setTag(hash);
        qrcodeImageView.setImageBitmap(bitmap);
      }
    });
  }

  public void deviceActivationHashExpired(String hash) {
    handler.post(() -> {
      // Ignored unless the new-device pane is open and the hash is the one shown. A null tag (code
      // cleared or not yet loaded) never matches.
      if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE
          && hash.equals(menuContainer.findViewById(R.id.deviceActivationCode).getTag())) {
        deviceActivationMessage(R.string.code_expired);
      }
    });
  }

  public void deviceActivationHashActivated(String hash) {
    handler.post(() -> {
      if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE
          && hash.equals(menuContainer.findViewById(R.id.deviceActivationCode).getTag())) {
        // Returns to the device list; that click also refreshes the grid adapter.
        menuContainer.findViewById(R.id.menuButtonMyDevices).performClick();
      }
    });
  }

  public void deviceActivationMessage(int stringID) {
    handler.post(() -> {
      if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE) {
        // Clearing the tag makes later callbacks for the old hash no-ops.
        menuContainer.findViewById(R.id.deviceActivationCode).setTag(null);
        ((ImageView) menuContainer.findViewById(R.id.deviceActivationCode)).setImageBitmap(null);
        ((TextView) menuContainer.findViewById(R.id.deviceActivationMessage)).setText(stringID);
      }
    });
  }
  /**
   * Unknown status codes leave the screen unchanged.
   */
  public void onAccountPasswordChange(int status) {
    handler.post(() -> {
      if (menuContainer != null) {
        switch (status) {
          case 0:
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.error_unknown);
            break;
          case 200:
            // Back is clicked first, so the success text ends up in the account pane that back
            // returns to.
            menuContainer.findViewById(R.id.menuButtonChangePasswordBack).performClick();
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountMessage)).setText(R.string.password_changed);
            break;
          case 300:
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.new_password_too_short);
            break;
          case 400:
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.verify_current_password);
            break;
        }
      }
    });
  }

  /**
   * Every prompt starts from an empty buffer and blank digits. check decides whether the entry is
   * verified against the stored password or taken as new input.
   */
  private void showMenuParentalControlPassword(Runnable action, boolean check, int labelID) {
    parentalControlCheckPassword = check;
    parentalControlAction = action;
    parentalControlPassword.setLength(0);
    parentalControlDigit1.setText("");
    parentalControlDigit2.setText("");
    parentalControlDigit3.setText("");
    parentalControlDigit4.setText("");
    ((TextView) menuContainer.findViewById(R.id.parentalControlLabel)).setText(labelID);
    // The parental control button is already selected here, so this focus does not trigger another
    // menu click.
    menuContainer.findViewById(R.id.menuButtonParentalControl).requestFocus();
    menuContainer.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(View.VISIBLE);
    menuContainer.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.GONE);
    parentalControlBlocked.post(updateParentalControlBlockTime);
  }

  /**
   * Two prompts: the first records the new password unchecked, the second confirms it.
   */
  private void showMenuParentalControlPasswordChange() {
    Log.i("FragmentVideo", "showMenuParentalControlPasswordChange");
    showMenuParentalControlPassword(() -> {
      // Copied to a String because the next password prompt clears the shared StringBuilder before
      // the confirmation is typed.
      parentalControlNewPassword = parentalControlPassword.toString();
      showMenuParentalControlPasswordChangeConfirm();
    }, false, R.string.new_password);
  }

  private void showMenuParentalControlPasswordChangeConfirm() {
    showMenuParentalControlPassword(() -> {
      showMenuParentalControlOptions();
      menuContainer.findViewById(R.id.parentalControlButtonChangePassword).requestFocus();
      // A mismatch saves nothing and only shows the confirmation error; the password is stored
      // only when both entries are equal.
      if (parentalControlPassword.toString().equals(parentalControlNewPassword)) {
        if (getMainActivity().getParentalControl().setPassword(parentalControlNewPassword)) {
          ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText(R.string.password_changed);
        } else {
          ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText(R.string.error_unknown);
        }
      } else {
        ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText(R.string.confirmation_invalid);
      }
    }, false, R.string.password_confirmation);
  }

}
