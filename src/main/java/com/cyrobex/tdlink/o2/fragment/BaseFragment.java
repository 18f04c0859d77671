package com.cyrobex.tdlink.o2.fragment;

import androidx.fragment.app.Fragment;

/**
 * Common supertype of the pages shown in MainActivity's content area (and of ReportFragment).
 * The pages use only the standard Fragment API.
 */
public class BaseFragment extends Fragment {
}
