/*
 * Stand-in for bigkoo AlertView (com.bigkoo.alertview), which is not served here: the choice
 * made in an AlertView (-1 for its cancel button).
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {

    void onItemClick(Object o, int position);
}
