/*
 * Section screen for appointment history; all behaviour comes from SectionActivity.
 */
package com.obvobex;

public class HistoryActivity extends SectionActivity {
}
