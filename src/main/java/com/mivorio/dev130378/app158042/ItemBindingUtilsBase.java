package com.mivorio.dev130378.app158042;

/**
 * Type of the view-binding helper a recycler screen hands out (MivorioRecyclerActivity.getItemBindingUtils).
 */
public abstract class ItemBindingUtilsBase {
}
