/*
 * Maps an animation name to a view animation and plays it. The last chosen name is kept in static
 * state that loadAnimation writes and playAnimation reads, so loadAnimation has to run first.
 */
package com.beldevio.android.appexe.utils;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;

public class ViewTransitions {

	private static Animation	currentAnimation	= null;

	public static String			animationType		= "none";

	public static Animation loadAnimation(String typeOfAnimation) {
		// A null argument reuses the previous type, so callers can replay the last transition.
		typeOfAnimation = typeOfAnimation == null ? animationType : typeOfAnimation;
		animationType = typeOfAnimation;
		currentAnimation = null;
		if (animationType != null) {
			if (animationType.equalsIgnoreCase("none")) {
				currentAnimation = null;
			} else if (animationType.equalsIgnoreCase("slide")) {
				currentAnimation = AnimationUtils.loadAnimation(AppExeMain.getInstance(), android.R.anim.slide_in_left);
			} else if (animationType.equalsIgnoreCase("slidedown")) {
				currentAnimation = AnimationUtils.loadAnimation(AppExeMain.getInstance(), R.anim.slidedown);
			} else if (animationType.equalsIgnoreCase("slideup")) {
				currentAnimation = AnimationUtils.loadAnimation(AppExeMain.getInstance(), R.anim.slideup);
			} else if (animationType.equalsIgnoreCase("turn")) {
				currentAnimation = AnimationUtils.loadAnimation(AppExeMain.getInstance(), android.R.anim.slide_in_left);
			} else {
				// "slide", "turn" and any unrecognised name all load the platform
				// slide-in-from-left animation; only "none" yields null.
				currentAnimation = AnimationUtils.loadAnimation(AppExeMain.getInstance(), android.R.anim.slide_in_left);
			}
		}

		return currentAnimation;

	}

	public static void playAnimation(View view, Animation animation) {

		// The choice follows the stored type, not the passed animation: for "turn" the front and
		// back animators start together on the same view and the argument is ignored.
		if (animationType.equalsIgnoreCase("turn")) {
			AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(AppExeMain.getInstance(), R.animator.front_animator);
			set.setTarget(view);
			AnimatorSet set1 = (AnimatorSet) AnimatorInflater.loadAnimator(AppExeMain.getInstance(), R.animator.back_animator);
			set1.setTarget(view);
			set.start();
			set1.start();
		} else {
			// A null animation, as returned for "none", leaves the view as is.
			if (animation != null) {
				view.startAnimation(animation);
			}
		}

	}
}
