package br.tv.ole.core_view.fragments;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core_view.R;
import java.util.ArrayList;
import java.util.List;

public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener,
        ChannelLoader.ChannelLoaderListener {
    private final List<TextView> headerClocks = new ArrayList<>();

    private final Handler handler = new Handler();
    private boolean isFullScreen = false;

    private ViewGroup fragmentVideoRoot;
    private RelativeLayout menuContainer;
    private ViewGroup parentalControlContainer;
    private LinearLayout buttonsPane;
    private View menuButton;

    private TextView parentalControlBlocked;
    private TextView parentalControlDigit1;
    private TextView parentalControlDigit2;
    private TextView parentalControlDigit3;
    private TextView parentalControlDigit4;
    private LinearLayout parentalControlNumericPad;
    private Runnable parentalControlAction;

    private Runnable parentalControlPreviousAction;

    private Animation animationFadeIn;


    private void onMenuParentalControlMaxUnblockedClick(View e) {
        // The tag must be a numeric string, or parseInt throws. A tag of "14" selects L, 10, 12
        // and 14, and leaves 16 and 18 unselected. Any negative value selects none.
        int age = Integer.parseInt((String) e.getTag());
        menuContainer.findViewById(R.id.unblockAgeL).setSelected(age >= 0);
        menuContainer.findViewById(R.id.unblockAge10).setSelected(age >= 10);
        menuContainer.findViewById(R.id.unblockAge12).setSelected(age >= 12);
        menuContainer.findViewById(R.id.unblockAge14).setSelected(age >= 14);
        menuContainer.findViewById(R.id.unblockAge16).setSelected(age >= 16);
        menuContainer.findViewById(R.id.unblockAge18).setSelected(age >= 18);
    }


    private void showMenuParentalControlOptions() {
        // Switches from the password pane to the options pane.
        menuContainer.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(View.GONE);
        menuContainer.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.VISIBLE);

        // Limpa o texto com o resultado da mudança da senha ---------------------------------------
        ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText("");
    }

    private void hideMenu() {
        // Runs even when no menu is shown.
        getMainActivity().getAuthentication().stopDeviceActivationCheck();

        // Esconde o menu --------------------------------------------------------------------------
        if (menuContainer != null) {
            TextView clock = menuContainer.findViewById(R.id.menuHeaderClock);
            // Locks on the list because other code also uses headerClocks. This stops the menu
            // clock from being updated after the menu is gone.
            synchronized (headerClocks) {
                headerClocks.remove(clock);
            }

            // Restores the parental control action saved while the menu was open. Clearing the
            // saved one means a second call cannot bring back a stale action.
            parentalControlAction = parentalControlPreviousAction;
            parentalControlPreviousAction = null;
            if (parentalControlContainer != null) {
                // Points the digit, pad and blocked fields back at the views inside
                // parentalControlContainer, so later updates reach that container and not the menu
                // being removed.
                parentalControlDigit1 = parentalControlContainer.findViewById(R.id.parentalControlDigit1);
                parentalControlDigit2 = parentalControlContainer.findViewById(R.id.parentalControlDigit2);
                parentalControlDigit3 = parentalControlContainer.findViewById(R.id.parentalControlDigit3);
                parentalControlDigit4 = parentalControlContainer.findViewById(R.id.parentalControlDigit4);
                parentalControlNumericPad = parentalControlContainer.findViewById(R.id.parentalControlNumericPad);
                parentalControlBlocked = parentalControlContainer.findViewById(R.id.parentalControlBlocked);
                // Posted to the view, so it runs on the UI thread after the current pass.
                parentalControlBlocked.post(updateParentalControlBlockTime);
            }

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The removal is posted rather than done inside onAnimationEnd, so the view is
                    // not removed from its parent while that parent is still drawing.
                    // menuContainer stays non-null until this runs.
                    handler.post(() -> {
                        fragmentVideoRoot.removeView(menuContainer);
                        menuContainer = null;
                    });
                }

            });

            menuContainer.startAnimation(animation);

            // The button pane and parental overlay are shown again only in fullscreen, and only
            // when menuButton exists to take focus.
            if (isFullScreen && menuButton != null) {
                // Se é fullscreen -----------------------------------------------------------------
                // Mostra os botões ------------------------------------------------------------------
                buttonsPane.startAnimation(animationFadeIn);
                buttonsPane.setVisibility(View.VISIBLE);
                menuButton.requestFocus();

                // Mostra o bloqueio parental --------------------------------------------------------
                if (parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(animationFadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }
                showParentalPasswordNumericPad();
            }
        }
    }

    @Override
    public void updateUiOptions(String authorization, boolean showMessage, boolean showMyAccount) {
        if (showMessage) {
            showNewMessagesIcon();
            if (menuContainer != null) {
                menuContainer
                        .findViewById(R.id.menuButtonMessages)
                        .setVisibility(View.VISIBLE);

                menuContainer
                        .findViewById(R.id.menuButtonMyDevices)
                        .setVisibility(View.VISIBLE);

                menuContainer
                        .findViewById(R.id.menuButtonMyAccount)
                        .setVisibility(View.VISIBLE);

                // Rewires D-pad focus so moving down from Parental Control, or up from Cancel or
                // Audio, lands on a visible button.
                menuContainer
                        .findViewById(R.id.menuButtonParentalControl)
                        .setNextFocusDownId(R.id.menuButtonMessages);

                menuContainer
                        .findViewById(R.id.menuButtonCancel)
                        .setNextFocusUpId(R.id.menuButtonMyAccount);

                menuContainer
                        .findViewById(R.id.menuButtonAudio)
                        .setNextFocusUpId(R.id.menuButtonMyAccount);
            }
        } else {
            hideNewMessageIcon();
            if (menuContainer != null) {
                // If the selected pane is one whose button is about to be hidden, clicking Audio
                // first moves the selection to a pane that stays visible.
                if (menuContainer.findViewById(R.id.menuButtonMessages).isSelected() ||
                        menuContainer.findViewById(R.id.menuButtonMyDevices).isSelected() ||
                        menuContainer.findViewById(R.id.menuButtonMyAccount).isSelected()) {
                    menuContainer
                            .findViewById(R.id.menuButtonAudio)
                            .performClick();
                }
                menuContainer
                        .findViewById(R.id.menuButtonMessages)
                        .setVisibility(View.GONE);

                menuContainer
                        .findViewById(R.id.menuButtonMyDevices)
                        .setVisibility(View.GONE);

                menuContainer
                        .findViewById(R.id.menuButtonMyAccount)
                        .setVisibility(View.GONE);

                // With the account buttons gone, focus skips straight between Parental Control and
                // Cancel or Audio.
                menuContainer
                        .findViewById(R.id.menuButtonParentalControl)
                        .setNextFocusDownId(R.id.menuButtonCancel);

                menuContainer
                        .findViewById(R.id.menuButtonCancel)
                        .setNextFocusUpId(R.id.menuButtonParentalControl);

                menuContainer
                        .findViewById(R.id.menuButtonAudio)
                        .setNextFocusUpId(R.id.menuButtonParentalControl);
            }
        }
    }


    @Override
    public void onMediaPositionUpdated() {
    }

    private boolean remoteControlEnterLongPress() {
        return false;
    }


}
