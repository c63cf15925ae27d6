package br.tv.ole.core_view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.player.TrackSelectionHelper;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelPagerAdapter;
import br.tv.ole.core_view.adapters.MessagesGridAdapter;
import br.tv.ole.core_view.adapters.MyDevicesGridAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Video screen fragment. It also listens to ViewPager page changes and ChannelLoader results, and
 * it builds the options menu on demand.
 */
public class FragmentVideo extends FragmentVideoAbstract implements
    ViewPager.OnPageChangeListener,
    ChannelLoader.ChannelLoaderListener {

    /*
     * Attributes
     */
    private ViewGroup           fragmentVideoRoot;
    private ViewGroup           parentalControlContainer; // parental control with the keyboard
    private TextView            parentalControlBlocked; // text to illustrate the block without the keyboard. ie ***
    private TextView            parentalControlDigit1; // first password digit, ex 1*** or *2*
    private TextView            parentalControlDigit2; // second password digit, ex 1*** or *2*
    private TextView            parentalControlDigit3; // third password digit, ex 1*** or *2*
    private TextView            parentalControlDigit4; // fourth password digit, ex 1*** or *2*
    private LinearLayout        buttonsPane; // container with the parental control, audio and subtitle selector etc
    private Runnable            parentalControlAction; // action for the ok button on parental control
    private Runnable            parentalControlPreviousAction; // action saved while the menu is open
    private RelativeLayout      menuContainer; // container with the menu options for the user
    private View                menuButton; // button that opened the menu
    private String              currentTime;
    private Animation           animationSlideInBottom;
    private Animation           animationFadeOut;
    private final List < TextView > headerClocks = new ArrayList <>();
    private ChannelPagerAdapter channelPagerAdapter;
    private View                currentMenuButton; // current selected menu option
    /**
     * Starts locked, and showMenu locks it again on every opening.
     */
    private boolean             menuParentalControlBlocked = true;

    /**
     * Builds the options menu, wires all its buttons and panes, and slides it in over the video
     * while hiding the other overlays.
     */
    private void showMenu( View menuButton ) {
        // A non-null menuContainer means the menu is already shown, so a second call does nothing
        // instead of inflating a duplicate menu.
        if ( menuContainer == null ) {
            // Every opening starts with the menu's parental control locked. The player's pending
            // parental control action is parked and cleared, so the menu keypad's OK cannot
            // trigger it while the menu is up.
            menuParentalControlBlocked = true;
            parentalControlPreviousAction = parentalControlAction;
            parentalControlAction = null;
            this.menuButton = menuButton;
            hideChannelPagerContainer( true, true );
            hideSynopsis( false );
            hideReminder( );
            hideEPGContainer( false );
            hideRecordingList( false );
            // Each pane fades out and is then set to GONE, so it stops taking focus and space
            // while the menu is up.
            buttonsPane.startAnimation( animationFadeOut );
            buttonsPane.setVisibility( View.GONE );
            if ( parentalControlContainer != null ) {
                parentalControlContainer.startAnimation( animationFadeOut );
                parentalControlContainer.setVisibility( View.GONE );
            }
            // Inflating without attaching takes the layout params from fragmentVideoRoot. The view
            // is added only after all listeners are wired.
            menuContainer = ( RelativeLayout ) getLayoutInflater( ).inflate( R.layout.container_menu,
                fragmentVideoRoot,
                false );
            // Focus changes on each menu option go to menuButtonFocusChange, which tracks the
            // current option.
            menuContainer.findViewById( R.id.menuButtonAudio ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonSubtitle ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonVideo ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonParentalControl ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonMessages ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonMyDevices ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonMyAccount ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonAudio ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonSubtitle ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonVideo ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonParentalControl ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonMessages ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonMyDevices ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonMyAccount ).setOnClickListener( this::menuButtonClick );
            // Every menu option sends its key events through the same parental control handler.
            menuContainer.findViewById( R.id.menuButtonAudio ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonSubtitle ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonVideo ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonParentalControl ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonMessages ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonMyDevices ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonMyAccount ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuParentalControlButtonOnKeyEvent( event );
            } );
            if ( ! getMainActivity( ).getAuthentication( ).getShowAccountInfo( ) ) {
                menuContainer.findViewById( R.id.menuButtonMessages ).setVisibility( View.GONE );
                menuContainer.findViewById( R.id.menuButtonMyDevices ).setVisibility( View.GONE );
                menuContainer.findViewById( R.id.menuButtonMyAccount ).setVisibility( View.GONE );
                // With Messages, My Devices and My Account hidden, the vertical focus chain is
                // closed over the gap: Parental Control goes down to Cancel, and Audio goes up to
                // Parental Control.
                menuContainer.findViewById( R.id.menuButtonParentalControl ).setNextFocusDownId( R.id.menuButtonCancel );
                menuContainer.findViewById( R.id.menuButtonCancel ).setNextFocusUpId( R.id.menuButtonParentalControl );
                menuContainer.findViewById( R.id.menuButtonAudio ).setNextFocusUpId( R.id.menuButtonParentalControl );
            }
            (( TextView ) menuContainer.findViewById( R.id.menuHeaderClock )).setText( currentTime );
            // Adding the menu clock to headerClocks lets code that walks that list refresh it as
            // well. The add happens under the list's own lock.
            synchronized ( headerClocks ) {
                headerClocks.add(( TextView ) menuContainer.findViewById( R.id.menuHeaderClock ));
            }
            if ( getOriginalAudio( ) ) {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionAudioOriginal )).setChecked( true );
            } else {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionAudioDubbed )).setChecked( true );
            }
            if ( getSubtitleActive( ) ) {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionSubtitleActive )).setChecked( true );
            } else {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionSubtitleInactive )).setChecked( true );
            }
            // For any other preference value, no video radio button is checked.
            switch ( getVideoPreference( ) ) {
                case AUTOMATIC:
                    (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoAutomatic )).setChecked( true );
                    break;
                case MAXIMUM:
                    (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMaximum )).setChecked( true );
                    break;
                case MINIMUM:
                    (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMinimum )).setChecked( true );
                    break;
                default:
                    break;
            }
            int maxUnblocked = getMainActivity( ).getParentalControl( ).getMaxUnblocked( );
            boolean blockedAdultChannels  = getMainActivity( ).getParentalControl( ).getBlockedAdultChannels( );

            menuContainer.findViewById( R.id.unblockAgeL ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge10 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge12 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge14 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge16 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge18 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );

            // The age buttons are selected cumulatively: a limit of 14 selects L, 10, 12 and 14,
            // and 18 selects all six. A negative limit selects none, not even L.
            menuContainer.findViewById( R.id.unblockAgeL ).setSelected( maxUnblocked >= 0 );
            menuContainer.findViewById( R.id.unblockAge10 ).setSelected( maxUnblocked >= 10 );
            menuContainer.findViewById( R.id.unblockAge12 ).setSelected( maxUnblocked >= 12 );
            menuContainer.findViewById( R.id.unblockAge14 ).setSelected( maxUnblocked >= 14 );
            menuContainer.findViewById( R.id.unblockAge16 ).setSelected( maxUnblocked >= 16 );
            menuContainer.findViewById( R.id.unblockAge18 ).setSelected( maxUnblocked >= 18 );


            (( CheckBox ) menuContainer.findViewById( R.id.menuOptionParentalControlBlockedAdultChannels )).setChecked( blockedAdultChannels );
            menuContainer.findViewById( R.id.parentalControlButtonChangePassword ).setOnClickListener( view -> {
                showMenuParentalControlPasswordChange( );
            } );
            menuContainer.findViewById( R.id.menuButtonNewDevice ).setOnClickListener( view -> {
                // With no camera on the device, the QR code is generated directly. Otherwise a
                // popup lets the user choose how to add the new device.
                if ( Camera.getNumberOfCameras( ) == 0 ) {
                    newDeviceGenerateQRCode( );
                } else {
                    PopupMenu popupMenu = new PopupMenu( requireContext( ), menuContainer.findViewById( R.id.menuButtonNewDevice ) );
                    popupMenu.getMenuInflater( ).inflate( R.menu.new_device, popupMenu.getMenu( ) );
                    popupMenu.setOnMenuItemClickListener( this::onButtonNewDeviceClick );
                    popupMenu.show( );
                }
            } );
            menuContainer.findViewById( R.id.menuButtonRemoveDevice ).setOnClickListener( view -> {
                AlertDialog dialog = new AlertDialog.Builder( requireContext( ) )
                                         .setMessage( R.string.remove_selected_confirmation )
                                         .setPositiveButton( R.string.ok, ( dialogInterface, id ) -> {
                                             // Focus moves off the grid before its items are
                                             // removed, so it does not stay on a grid cell that
                                             // may disappear.
                                             menuContainer.findViewById( R.id.menuButtonMyDevices ).requestFocus( );
                                             MyDevicesGridAdapter adapter = (( MyDevicesGridAdapter ) (( GridView ) menuContainer.findViewById( R.id.myDevicesGrid )).getAdapter( ));
                                             // Iterate over a copy of the selection, because
                                             // removeSelection changes the adapter's selected list
                                             // while the loop runs. A device is unselected only
                                             // when deviceSessionKill returns true, so devices
                                             // whose session kill failed stay selected for another
                                             // try.
                                             for ( MyDevice myDevice: new ArrayList < MyDevice > ( adapter.getSelected( ) ) ) {
                                                 if ( getMainActivity( ).getAuthentication( ).deviceSessionKill( myDevice.getId( ) ) ) {
                                                     adapter.removeSelection( myDevice );
                                                 }
                                             }
                                             adapter.update( );
                                         } )
                                         .setNegativeButton( R.string.cancel, null )
                                         .create( );
                dialog.show( );
                // Focus starts on Cancel, so a stray OK press on the remote does not confirm the
                // removal at once.
                dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).requestFocus( );
            } );
            menuContainer.findViewById( R.id.menuButtonNewDeviceBack ).setOnClickListener( view -> {
                // Leaving the new-device pane stops the device activation check before the devices
                // list is shown again.
                getMainActivity( ).getAuthentication( ).stopDeviceActivationCheck( );
                menuContainer.findViewById( R.id.menuPaneMyDevices ).setVisibility( View.VISIBLE );
                menuContainer.findViewById( R.id.menuButtonNewDevice ).requestFocus( );
                menuContainer.findViewById( R.id.menuPaneNewDevice ).setVisibility( View.GONE );
            } );
            menuContainer.findViewById( R.id.menuButtonLogout ).setOnClickListener( view -> {
                view.requestFocus( );
                AlertDialog dialog = new AlertDialog.Builder( requireContext( ) )
                                         .setMessage( R.string.logout_confirmation )
                                         .setPositiveButton( R.string.ok, ( dialogInterface, id ) -> {
                                             getMainActivity( ).getAuthentication( ).serviceDeviceSessionLogout( );
                                         } )
                                         .setNegativeButton( R.string.cancel, null )
                                         .create( );
                dialog.show( );
                // Focus starts on Cancel, so a stray OK press on the remote does not log out at
                // once.
                dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).requestFocus( );
            } );
            menuContainer.findViewById( R.id.menuButtonChangePassword ).setOnClickListener( view -> {
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountCurrentPassword )).setText( "" );
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountNewPassword )).setText( "" );
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountConfirmationPassword )).setText( "" );
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( "" );
                // The four password fields are cleared every time, so text from an earlier attempt
                // is not shown.
                menuContainer.findViewById( R.id.menuPaneMyAccountChangePassword ).setVisibility( View.VISIBLE );
                // The soft keyboard is requested only when the password field actually took focus,
                // and only when the input method service is available.
                if ( menuContainer.findViewById( R.id.menuMyAccountCurrentPassword ).requestFocus( ) ) {
                    InputMethodManager imm = ( InputMethodManager ) requireContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
                    if ( imm != null ) {
                        imm.showSoftInput( menuContainer.findViewById( R.id.menuMyAccountCurrentPassword ), InputMethodManager.SHOW_IMPLICIT );
                    }
                }
                menuContainer.findViewById( R.id.menuPaneMyAccount ).setVisibility( View.GONE );
            } );
            menuContainer.findViewById( R.id.menuButtonChangePasswordConfirm ).setOnClickListener( view -> {
                String currentPassword      = (( TextView ) menuContainer.findViewById( R.id.menuMyAccountCurrentPassword )).getText( ).toString( );
                String newPassword          = (( TextView ) menuContainer.findViewById( R.id.menuMyAccountNewPassword )).getText( ).toString( );
                String confirmationPassword = (( TextView ) menuContainer.findViewById( R.id.menuMyAccountConfirmationPassword )).getText( ).toString( );
                // The checks run in a fixed order, and only the first failing one is shown. The
                // password change service is called only when every check passes. An empty
                // confirmation is caught by the mismatch check, since the new password is already
                // known to be non-empty.
                if ( currentPassword.isEmpty( ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.inform_current_password );
                } else if ( newPassword.isEmpty( ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.inform_new_password );
                } else if ( newPassword.equals( currentPassword ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.new_password_unchanged );
                } else if ( ! newPassword.equals( confirmationPassword ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.confirmation_invalid );
                } else {
                    getMainActivity( ).getAuthentication( ).serviceAccountPasswordChange( currentPassword, newPassword );
                }
            } );
            (( TextView ) menuContainer.findViewById( R.id.menuMyAccountConfirmationPassword )).setOnEditorActionListener( ( v, actionId, event ) -> {
                // The null check guards against the editor action arriving when no menu exists.
                // Returning false leaves the event unconsumed, so the keyboard still does its
                // default handling.
                if ( actionId == EditorInfo.IME_ACTION_DONE && menuContainer != null ) {
                    menuContainer.findViewById( R.id.menuButtonChangePasswordConfirm ).performClick( );
                }
                return false;
            } );
            // Going back clears the account message, shows the account pane again and puts focus
            // on Change Password before the password pane is hidden.
            menuContainer.findViewById( R.id.menuButtonChangePasswordBack ).setOnClickListener( view -> {
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountMessage )).setText( "" );
                menuContainer.findViewById( R.id.menuPaneMyAccount ).setVisibility( View.VISIBLE );
                menuContainer.findViewById( R.id.menuButtonChangePassword ).requestFocus( );
                menuContainer.findViewById( R.id.menuPaneMyAccountChangePassword ).setVisibility( View.GONE );
            } );
            menuContainer.findViewById( R.id.windowClose ).setOnClickListener( view -> {
                hideMenu( );
            } );
            // Pressing D-pad right on the close button sends focus back to the currently selected
            // menu option instead of letting the default focus search pick a view.
            menuContainer.findViewById( R.id.windowClose ).setOnKeyListener( (view, keyCode, event) -> {
                if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ) {
                        currentMenuButton.requestFocus();
                        return true;
                    }
                }
                return false;
            });
            menuContainer.findViewById( R.id.menuButtonCancel ).setOnClickListener( view -> {
                hideMenu( );
            } );
            menuContainer.findViewById( R.id.menuButtonOk ).setOnClickListener( view -> {
                // The video preference falls back to AUTOMATIC when neither Maximum nor Minimum is
                // checked.
                TrackSelectionHelper.VideoPreference videoPreference = TrackSelectionHelper.VideoPreference.AUTOMATIC;
                if ((( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMaximum )).isChecked( ) ) {
                    videoPreference = TrackSelectionHelper.VideoPreference.MAXIMUM;
                } else if ( (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMinimum )).isChecked( ) ) {
                    videoPreference = TrackSelectionHelper.VideoPreference.MINIMUM;
                }
                // The video preference is passed as the enum constant's name, not as the enum
                // itself.
                setPreferences( (( RadioButton ) menuContainer.findViewById( R.id.menuOptionAudioOriginal )).isChecked( ),
                                ((RadioButton) menuContainer.findViewById(R.id.menuOptionSubtitleActive)).isChecked(),
                                videoPreference.name());
                boolean blockAdultChannels = (( CheckBox ) menuContainer.findViewById( R.id.menuOptionParentalControlBlockedAdultChannels )).isChecked( );

                // The highest selected age button wins, no matter which lower ones are selected.
                // For example, L, 10 and 12 selected gives 12. When only L is selected, or nothing
                // is, the result is 0, so a negative stored limit is saved back as 0 after OK.
                int newMaxUnblocked = 0;
                if ( menuContainer.findViewById( R.id.unblockAge18 ).isSelected() ) {
                    newMaxUnblocked = 18;
                } else if ( menuContainer.findViewById( R.id.unblockAge16 ).isSelected() ) {
                    newMaxUnblocked = 16;
                } else if ( menuContainer.findViewById( R.id.unblockAge14 ).isSelected() ) {
                    newMaxUnblocked = 14;
                } else if ( menuContainer.findViewById( R.id.unblockAge12 ).isSelected() ) {
                    newMaxUnblocked = 12;
                } else if ( menuContainer.findViewById( R.id.unblockAge10 ).isSelected() ) {
                    newMaxUnblocked = 10;
                }
                // Store the new parental settings before refreshing channel programs and
                // rechecking the player, so both of those see the new limit and adult-channel
                // flag.
                getMainActivity( ).getParentalControl( ).setMaxUnblocked( newMaxUnblocked );
                getMainActivity( ).getParentalControl( ).setBlockAdultChannels( blockAdultChannels );
                channelPagerAdapter.updateChannelPrograms();
                getMediaPlayer( ).updateDefaultTracks( );
                getMediaPlayer( ).checkParentalControl( );
                hideMenu( );
            } );
            // From here on the parental control digit fields point at the menu's keypad views,
            // replacing whatever they referenced before, so the digit click handler writes into
            // the menu.
            parentalControlDigit1 = menuContainer.findViewById( R.id.parentalControlDigit1 );
            parentalControlDigit2 = menuContainer.findViewById( R.id.parentalControlDigit2 );
            parentalControlDigit3 = menuContainer.findViewById( R.id.parentalControlDigit3 );
            parentalControlDigit4 = menuContainer.findViewById( R.id.parentalControlDigit4 );
            parentalControlBlocked = menuContainer.findViewById( R.id.parentalControlBlocked );
            menuContainer.findViewById( R.id.parentalControlNumber0 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber1 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber2 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber3 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber4 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber5 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber6 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber7 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber8 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber9 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumberBack ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            (( GridView ) menuContainer.findViewById( R.id.myDevicesGrid )).setAdapter( new MyDevicesGridAdapter( this ) );
            (( GridView ) menuContainer.findViewById( R.id.myDevicesGrid )).setOnItemClickListener( ( parent, view, position, id ) -> {
                (( MyDevicesGridAdapter ) ((GridView) menuContainer.findViewById( R.id.myDevicesGrid )).getAdapter( )).toggleSelection(( MyDevice ) view.getTag( ) );
            } );
            (( GridView ) menuContainer.findViewById( R.id.messagesGrid )).setAdapter( new MessagesGridAdapter( this ) );
            (( GridView ) menuContainer.findViewById( R.id.messagesGrid )).setOnItemClickListener( ( parent, view, position, id ) -> {
                menuShowMessage( view );
            } );
            menuContainer.findViewById( R.id.messageBack ).setOnClickListener( view -> {
                menuContainer.findViewById( R.id.menuPaneMessages ).setVisibility( View.VISIBLE );
                menuContainer.findViewById( R.id.messagesGrid ).requestFocus( );
                menuContainer.findViewById( R.id.menuPaneViewMessage ).setVisibility( View.GONE );
            } );
            // Focus is requested after the menu is added to the root, so the first menu option
            // gets focus inside the window before the slide-in animation starts.
            fragmentVideoRoot.addView( menuContainer );
            menuContainer.findViewById( R.id.menuButtonAudio ).requestFocus( );
            menuContainer.startAnimation( animationSlideInBottom );
        }
    }

}
