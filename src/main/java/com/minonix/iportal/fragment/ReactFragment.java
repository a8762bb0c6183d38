/*
 * Declares an empty abstract base class on the support-library Fragment; it adds no behaviour of
 * its own.
 */
package com.minonix.iportal.fragment;

import android.support.v4.app.Fragment;

public abstract class ReactFragment extends Fragment {
}
