/*
 * Declares a fragment extending SudyFragment with no added members.
 */
package com.minonix.iportal.my;

import com.minonix.iportal.SudyFragment;

public class OwnerFragment extends SudyFragment {
}
