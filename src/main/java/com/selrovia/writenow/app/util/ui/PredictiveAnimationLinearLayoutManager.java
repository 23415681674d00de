/*
 * Linear layout manager that differs from LinearLayoutManager only in reporting support for
 * predictive item animations, so RecyclerView can run them.
 */
package com.selrovia.writenow.app.util.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class PredictiveAnimationLinearLayoutManager extends LinearLayoutManager {
    public PredictiveAnimationLinearLayoutManager(Context context) {
        super(context);
    }

    // Turns on predictive item animations for this layout manager.
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }
}
