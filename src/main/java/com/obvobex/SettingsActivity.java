/*
 * Section screen for the account settings page; all behaviour comes from SectionActivity.
 */
package com.obvobex;

public class SettingsActivity extends SectionActivity {
}
