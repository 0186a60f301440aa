/*
 * Hosts a two-tab settings screen, a device tab and a notification tab, in a ViewPager linked to a
 * TabLayout. onCreateView records this screen as current in AppSettings, reads the fragment's
 * arguments and builds the pager, whose adapter passes that same Bundle to each tab fragment.
 * onDestroyView sets the current screen back to "first".
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.project.xenotictracker.R;

import util.AppSettings;

public class SettingFragment extends Fragment {

    private View rootView;
    /**
     * Updated only while the first page scrolls, holding the fraction from 0 to 1 of the way
     * toward the second page.
     */
    float pageOffset = 0;
    private Bundle arguments;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private void setupViewPager() {


        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        final SettingsPagerAdapter adapter = new SettingsPagerAdapter(getChildFragmentManager(), arguments);

        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 1 keeps both pages alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Always opens on the device tab.
        viewPager.setCurrentItem(0, true);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

                // Offsets are recorded only while page 0 is the one scrolling.
                if (position == 0) {

                    pageOffset = positionOffset;
                }

            }

            @Override
            public void onPageSelected(int position) {

                adapter.getItem(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Supplies the two tabs. Position 0 is AddDeviceFragment with the "device" title, and position
     * 1 is SettingFragmentNotification with the "noti" title. Each getItem call builds a new
     * fragment that gets the shared arguments Bundle. Any other position returns null for both the
     * title and the fragment.
     */
    public class SettingsPagerAdapter extends FragmentPagerAdapter {
        private Bundle arguments;

        public SettingsPagerAdapter(FragmentManager fm, Bundle arguments) {
            super(fm);
            this.arguments = arguments;
        }

        @Override
        public int getCount() {
            // Fixed count; it must match the positions handled in getPageTitle and getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getActivity().getResources().getString(R.string.device);
            } else if (position == 1) {
                return getActivity().getResources().getString(R.string.noti);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                Fragment fragment = new AddDeviceFragment();
                fragment.setArguments(this.arguments);
                return fragment;
            } else if (position == 1) {
                Fragment fragment = new SettingFragmentNotification();
                fragment.setArguments(this.arguments);
                return fragment;

            }

            return null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frgment_settings, container, false);
        // Marks this screen as current; onDestroyView sets it back.
        AppSettings.setCurrentFragment(getActivity(), SettingFragment.class.getName());
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewPager);

        // The caller must set arguments carrying an "info" entry. Without arguments, the next line
        // throws.
        arguments = getArguments();
        arguments.putSerializable("info", getArguments().getSerializable("info"));
        setupViewPager();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {

        // Sets the current screen back to "first" when this view is torn down, pairing with the
        // value set in onCreateView.
        AppSettings.setCurrentFragment(getActivity(), "first");

        super.onDestroyView();
    }

}
