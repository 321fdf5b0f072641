package com.mirotra.undo.activity;

import com.mirotra.undo.activity.base.BaseActivity;

/** The lock screen class handed to the PIN lock; the lock itself is not rebuilt here. */
public class SetPINActivity extends BaseActivity {
}
