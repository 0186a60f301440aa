/*
 * Builds a four-page ViewPager of the pre-login screens and opens it on the login page. The
 * adapter creates each page's fragment by position and titles it by the same position, so the two
 * switches must list the pages in the same order. The public viewPager field is how the pages move
 * to one another.
 */
package com.project.xenotictracker.view.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.R;
import com.project.xenotictracker.view.fragment.ForgotPasswordFragment;
import com.project.xenotictracker.view.fragment.LoginFragment;
import com.project.xenotictracker.view.fragment.SelectLanguageFragment;
import com.project.xenotictracker.view.fragment.SignUpFragment;

/**
 * The screens before login, as pages: 0 language, 1 sign-up, 2 login (the first one shown),
 * 3 forgotten password. The login and password pages switch pages through viewPager.
 */
public class LoginActivity extends BaseActivity {

    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new LoginPagerAdapter());
        // Index 2 starts on login, leaving language and sign-up one and two swipes to its left.
        viewPager.setCurrentItem(2);
    }

    private class LoginPagerAdapter extends FragmentPagerAdapter {

        LoginPagerAdapter() {
            // Only the page on screen reaches RESUMED; the pages beside it stay STARTED, so their
            // onResume work runs when they are shown.
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Must equal the number of pages the switches cover; position 3 reaches their default
            // branches.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SelectLanguageFragment(true);
                case 1:
                    return new SignUpFragment();
                case 2:
                    return new LoginFragment();
                default:
                    return new ForgotPasswordFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.select_language);
                case 1:
                    return getString(R.string.sign_up);
                case 2:
                    return getString(R.string.login);
                default:
                    return getString(R.string.forgot_password);
            }
        }
    }
}
