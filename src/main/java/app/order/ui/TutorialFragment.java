/*
 * Shows a paged tutorial in a ViewFlipper whose last page is child index 2. Two next buttons move
 * it forward, and horizontal flings on the root view move it either way. After each move,
 * updatePageState recomputes the first-page and last-page flags from the displayed child and
 * lights the matching one of three indicator images. Those flags stop flings from moving past
 * either end. The ready button refreshes the current screen on the ScreenStack.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.Vector;

import app.event.AppEvent;
import app.event.ProgressEvent;
import app.nav.stack.ScreenStack;
import app.activeorder.MenuScreen;
import common.log.Logger;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class TutorialFragment extends BaseFragment {

    ViewFlipper pager;
    MenuScreen menuScreen;
    private GestureDetector gestureDetector;
    /**
     * Indicator images in page order, where index i matches flipper child i. onCreateView clears
     * and refills this list, so recreating the view does not keep old images.
     */
    Vector<ImageView> pageIndicators = new Vector<ImageView>();
    /**
     * Fling guards. They start as if on page 0 and are recomputed from the displayed child after
     * each move.
     */
    boolean atLastPage = false;
    boolean atFirstPage = true;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            // A fling ending left of its start goes to the next page, and one ending right of it
            // goes back. Velocities are not checked, and a fling with equal x moves nothing but
            // still refreshes the state.
            if (e1.getX() > e2.getX() && !atLastPage) {

                pager.setInAnimation(getContext(), R.anim.left_in);
                pager.setOutAnimation(getContext(), R.anim.left_out);
                pager.showNext();

            }

            if (e1.getX() < e2.getX() && !atFirstPage) {
                pager.setInAnimation(getContext(), R.anim.right_in);
                pager.setOutAnimation(getContext(), R.anim.right_out);
                pager.showPrevious();
            }

            updatePageState();

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Index 2 counts as the last page and index 0 as the first. A listener on the current
     * in-animation recomputes the flags when the animation starts and redraws the indicators when
     * it ends. This catches the page change that showNext makes after this call in the button
     * handlers.
     */
    private void updatePageState() {
        atLastPage = (pager.getDisplayedChild() == 2);
        atFirstPage = (pager.getDisplayedChild() == 0);

        updateIndicators(pager.getDisplayedChild());

        Animation inAnimation = pager.getInAnimation();
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                atLastPage = (pager.getDisplayedChild() == 2);
                atFirstPage = (pager.getDisplayedChild() == 0);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                updateIndicators(pager.getDisplayedChild());

            }
        });

    }

    MenuScreen getMenuScreen() {
        if (menuScreen == null) {
            menuScreen = (MenuScreen) ScreenStack.getInstance().findScreen(MenuScreen.class);
        }
        return menuScreen;
    }

    /**
     * Resets every image to point_off, then sets point_on at pos. pos must index into
     * pageIndicators, which holds 0 to 2 after onCreateView.
     */
    void updateIndicators(int pos) {
        for (int i = 0; i < pageIndicators.size(); i++) {
            pageIndicators.elementAt(i).setImageResource(R.drawable.point_off);
        }
        pageIndicators.elementAt(pos).setImageResource(R.drawable.point_on);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment__tutorial_new, container, false);

        // Every touch on the root view goes to the gesture detector. Returning true keeps the
        // gesture's later events coming here; a failure is logged and returns false.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    gestureDetector.onTouchEvent(event);
                } catch (Exception e) {
                    Logger.error(e);
                    return false;
                }

               return true;
            }
        });

        pageIndicators.clear();
        pageIndicators.add((ImageView) rootView.findViewById(R.id.pos_1));
        pageIndicators.add((ImageView) rootView.findViewById(R.id.pos_2));
        pageIndicators.add((ImageView) rootView.findViewById(R.id.pos_3));
        // Lights the first indicator before the flipper is bound, matching the start value of
        // atFirstPage.
        updateIndicators(0);

        pager = (ViewFlipper) rootView.findViewById(R.id.flipper);

        setupNavigation(rootView);

        // Animations are set before updatePageState so that its listener attaches to the animation
        // that showNext then plays.
        setClickListener(rootView, R.id.next_button_1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    pager.setInAnimation(getContext(), R.anim.flipin);
                    pager.setOutAnimation(getContext(), R.anim.flipout);
                    updatePageState();
                    pager.showNext();
                }catch(Exception e){
                    Logger.error(e);
                }

            }
        });

        setClickListener(rootView, R.id.next_button_2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    pager.setInAnimation(getContext(), R.anim.flipin);
                    pager.setOutAnimation(getContext(), R.anim.flipout);
                    updatePageState();
                    pager.showNext();
                }catch(Exception e){
                    Logger.error(e);
                }
            }
        });

        // Finishing only asks the ScreenStack to refresh the current screen; page state is left as
        // it is.
        setClickListener(rootView, R.id.ready, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ScreenStack.getInstance().refreshScreen();
                }catch(Exception e){
                    Logger.error(e);
                }
            }
        });

        gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
        return rootView;
    }


    /**
     * On code 27, any region is enabled on the menu screen when it allows the full region, and a
     * ProgressEvent with false is submitted. Every event is then passed to the base class.
     */
    @Override
    protected void handleEvent(AppEvent event) {
        if (event.code == 27) {
            if (getMenuScreen() != null && getMenuScreen().isFullRegionAllowed()) {
                getMenuScreen().setAllowAnyRegion(true);
                MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));
            }
        }
        super.handleEvent(event);
    }
}
