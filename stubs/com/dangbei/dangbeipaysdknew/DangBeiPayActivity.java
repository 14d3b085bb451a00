/*
 * Stand-in for the Dangbei payment SDK's pay screen, which can't be had here: it takes no money
 * and answers every order unpaid (back 0). Only a test sets answerPaid to make it answer paid.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
	public static boolean answerPaid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("DangBeiPay order " + getIntent().getStringExtra("order") + ", "
				+ getIntent().getStringExtra("Pname") + ", " + getIntent().getStringExtra("Pprice"));
		setResult(RESULT_OK, new Intent().putExtra("back", answerPaid ? 1 : 0));
		finish();
	}
}
