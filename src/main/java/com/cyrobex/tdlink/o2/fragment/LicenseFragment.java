package com.cyrobex.tdlink.o2.fragment;

/**
 * Earlier licence page, replaced by LicenseFragmentNew. Only a field of this type is declared
 * (DataFragment); it is never created.
 */
public class LicenseFragment extends BaseFragment {
}
