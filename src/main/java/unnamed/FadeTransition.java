/*
 * Fades views in and out during a support-library Visibility transition by animating the view's
 * transition alpha. captureStartValues records the current transition alpha under a key,
 * getStartAlpha reads it back with a fallback, and onAppear and onDisappear hand start and end
 * values to animateAlpha. Each animation gets a LayerListener for a temporary hardware layer, and
 * a transition listener restores full alpha when the transition ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionValues;
import android.support.transition.Visibility;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

public class FadeTransition extends Visibility
{

    public FadeTransition() {}

    public FadeTransition( int fadingMode )
    {
        setMode( fadingMode );
    }

    /**
     * Returns the captured alpha when start values exist and hold the key, and fallbackAlpha
     * otherwise.
     */
    private static float getStartAlpha( TransitionValues startValues, float fallbackAlpha )
    {
        float startAlpha = fallbackAlpha;
        if( startValues != null )
        {
            Float startAlphaFloat = (Float) startValues.values.get( "android:fade:transitionAlpha" );
            if( startAlphaFloat != null )
            {
                startAlpha = startAlphaFloat;
            }
        }
        return startAlpha;
    }

    private Animator animateAlpha( final View view, float startAlpha, final float endAlpha )
    {
        // Equal alphas produce no animator, so a view captured at alpha 0 is not animated when it
        // disappears.
        if( startAlpha == endAlpha )
        {
            return null;
        }
        view.setTransitionAlpha( startAlpha );
        final ObjectAnimator animator = ObjectAnimator.ofFloat( view, "transitionAlpha", endAlpha );

        animator.addListener( new LayerListener( view ) );
        // A new listener is registered on each call. It resets the view to full alpha at the end
        // of the transition and then removes itself, so listeners do not pile up across runs.
        addListener( new TransitionListenerAdapter()
        {
            @Override
            public void onTransitionEnd( Transition transition )
            {
                view.setTransitionAlpha( 1f );
                transition.removeListener( this );
            }
        }
                   );
        return animator;
    }

    @Override
    public Animator onAppear( ViewGroup sceneRoot, View view, TransitionValues startValues,
                              TransitionValues endValues )
    {
        float startAlpha = getStartAlpha( startValues, 0 );
        //         Make sure alpha is set to zero
        boolean useLastAlpha = startAlpha == 1;
        // With no captured value the fade starts at the fallback 0. A captured 0.4 starts at 0.4,
        // while a captured 1 starts at 0 so the view still fades up to 1.
        return animateAlpha( view, ( useLastAlpha ) ? 0 : startAlpha, 1 );
    }

    @Override
    public void captureStartValues( TransitionValues transitionValues )
    {
        super.captureStartValues( transitionValues );
        transitionValues.values.put( "android:fade:transitionAlpha", transitionValues.view.getTransitionAlpha() );
    }

    @Override
    public Animator onDisappear( ViewGroup sceneRoot,
                                 final View view,
                                 TransitionValues startValues,
                                 TransitionValues endValues )
    {
        // Fades from the captured alpha, or from 1 when none was captured, down to 0.
        return animateAlpha( view, getStartAlpha( startValues, 1 ), 0 );
    }

    static class LayerListener extends AnimatorListenerAdapter
    {

        private final View target;
        private boolean layerChanged = false;

        LayerListener( View target )
        {
            this.target = target;
        }

        @Override
        public void onAnimationEnd( Animator animation )
        {
            target.setTransitionAlpha( 1f );
            if( layerChanged )
            {
                target.setLayerType( View.LAYER_TYPE_NONE, null );
            }
        }

        @Override
        public void onAnimationStart( Animator animation )
        {
            // A hardware layer is added only for a view with overlapping rendering that has no
            // layer yet. layerChanged makes onAnimationEnd remove only a layer that this listener
            // added.
            if( ViewCompat.hasOverlappingRendering( target ) && target.getLayerType() == View.LAYER_TYPE_NONE )
            {
                layerChanged = true;
                target.setLayerType( View.LAYER_TYPE_HARDWARE, null );
            }
        }
    }
}
