/*
 * A Fragment subclass that adds nothing to Fragment itself.
 */
package com.project.xenotictracker.fragment;

import androidx.fragment.app.Fragment;

public class ControlFragment extends Fragment {
}
