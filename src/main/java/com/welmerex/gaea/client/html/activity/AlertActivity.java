package com.welmerex.gaea.client.html.activity;

/**
 * Shows an alert page (an AlertPage opened with the alert target) in a pop-up window over the
 * page that opened it; a "self" link of the page below finishes every open AlertActivity.
 */
public class AlertActivity extends PopPageActivity {
}
