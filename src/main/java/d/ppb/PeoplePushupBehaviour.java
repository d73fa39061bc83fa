/*
 * CoordinatorLayout calls onDependentViewChanged whenever a Snackbar's layout moves. The behaviour
 * then lifts the child by the part of the Snackbar that is on screen and adds an equal top
 * padding. When the Snackbar is removed, the padding is cleared and the child animates back to its
 * resting position.
 */
package d.ppb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Moves the child up while a Snackbar is shown and pads it so its content stays visible.
 */
public final class PeoplePushupBehaviour extends CoordinatorLayout.Behavior<View> {

    public PeoplePushupBehaviour() {
    }

    public PeoplePushupBehaviour(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent,
                                          final View child, final View dependency) {

        // The offset is the Snackbar's translation minus its height, capped at 0 so the child
        // never moves down. A fully shown 144 px Snackbar with translation 0 gives -144, while one
        // still sliding in with translation 144 gives 0.
        final float translationY = Math.min(0.0F, ViewCompat.getTranslationY(dependency) - dependency.getHeight());

        // Cancels any return animation started by onDependentViewRemoved, so it cannot fight the
        // position set here.
        ViewCompat.animate(child).cancel();

        ViewCompat.setTranslationY(child, translationY);

        // The top padding equals the upward shift, 144 px in the example, keeping the child's top
        // content inside its original bounds.
        child.setPadding(0, -Math.round(translationY), 0, 0);

        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final View child, final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);

        // The padding is reset at once, while the translation eases back to 0.
        child.setPadding(0, 0, 0, 0);
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(child);
        animation.translationY(0.0f);
        animation.start();
    }
}
