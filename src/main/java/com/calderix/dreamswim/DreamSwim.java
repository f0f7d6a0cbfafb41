/*
 * Concrete activity for this app; all behavior is inherited unchanged from Fenix.
 */
package com.calderix.dreamswim;

import fenix.platform.android.Fenix;

public class DreamSwim extends Fenix {

}
