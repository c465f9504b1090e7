/*
 * Base fragment that requires every subclass to supply a display title.
 */
package com.samsung.dct.sta.surveys.ui.fragments;

import android.support.v4.app.Fragment;

public abstract class SurveyAppFragment extends Fragment {

    abstract public String getTitle();

}
