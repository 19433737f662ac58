/*
 * A support Fragment with no members of its own, so it supplies no view.
 */
package com.gardarix.municipality.base.fragments;

import android.support.v4.app.Fragment;

public class ProjectsFragment extends Fragment {
}
