/*
 * Completion callback for the in-app review flow launched from HomeFragment; it keeps the fragment
 * and does nothing when the flow ends.
 */
package com.selmetec.home;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReviewCompleteListener implements OnCompleteListener<Void> {

    final HomeFragment homeFragment;

    ReviewCompleteListener(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public void onComplete(Task<Void> task) {

    }
}
