/*
 * Section screen for sign-in pages; all behaviour comes from SectionActivity.
 */
package com.obvobex;

public class LoginActivity extends SectionActivity {
}
