package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Views that appear fade from their start alpha up to 1. Views that disappear fade from their
 * captured alpha down to 0.
 */
public class FadeTransition extends Visibility
{

    public FadeTransition() {}

    public FadeTransition( int fadingMode )
    {
        a( fadingMode );
    }

    /**
     * Reads the alpha captured under "android:fade:transitionAlpha". The fallback applies when
     * there are no start values or the key is absent.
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
        // Equal start and end alphas produce no animator, so the view is not animated.
        if( startAlpha == endAlpha )
        {
            return null;
        }
        ViewUtils.setTransitionAlpha( view, startAlpha );
        final ObjectAnimator animator = ObjectAnimator.ofFloat( view, ViewUtils.a, endAlpha );

        animator.addListener( new LayerListener( view ) );
        a( new TransitionListenerAdapter()
        {
            @Override
            public void a( Transition transition )
            {
                // Restores full alpha when the transition ends, so a faded-out view is not left
                // transparent for reuse.
                ViewUtils.setTransitionAlpha( view, 1f );
                ViewUtils.e( view );
                transition.b( this );
            }
        }
                   );
        return animator;
    }

    @Override
    public Animator a( ViewGroup sceneRoot, View view, TransitionValues startValues,
                              TransitionValues endValues )
    {
        float startAlpha = getStartAlpha( startValues, 0 );
        //         Make sure alpha is set to zero
        boolean useLastAlpha = startAlpha == 1;
        return animateAlpha( view, ( useLastAlpha ) ? 0 : startAlpha, 1 );
    }

    @Override
    public void a( TransitionValues transitionValues )
    {
        super.a( transitionValues );
        // Stored under the same key that getStartAlpha reads.
        transitionValues.values.put( "android:fade:transitionAlpha", ViewUtils.getTransitionAlpha( transitionValues.view ) );
    }

    @Override
    public Animator b( ViewGroup sceneRoot,
                                 final View view,
                                 TransitionValues startValues,
                                 TransitionValues endValues )
    {
        ViewUtils.d( view );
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
            ViewUtils.setTransitionAlpha( target, 1f );
            if( layerChanged )
            {
                target.setLayerType( View.LAYER_TYPE_NONE, null );
            }
        }

        @Override
        public void onAnimationStart( Animator animation )
        {
            // A hardware layer is added only when the view has none. layerChanged ensures that the
            // end callback removes only a layer this listener added.
            if( ViewCompat.q( target ) && target.getLayerType() == View.LAYER_TYPE_NONE )
            {
                layerChanged = true;
                target.setLayerType( View.LAYER_TYPE_HARDWARE, null );
            }
        }
    }
}
