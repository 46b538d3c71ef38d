/*
 * Dialog that collects a player name for a new high score and hands it to EnterHighScoreMode;
 * pressing back cancels that mode instead.
 */
package com.zalmetra.tanks.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalmetra.tanks.android.R;
import com.zalmetra.tanks.modes.EnterHighScoreMode;
import com.zalmetra.tanks.modes.HighScoreMode;

public class EnterHighScoreDialog extends Dialog
{
	public EnterHighScoreDialog(Context context)
	{
		super(context);
		setTitle("New high score!");
		setContentView(R.layout.enter_highscore);
		
		Button OkButton = (Button) findViewById(R.id.ButtonOk);
		OkButton.setOnClickListener(new View.OnClickListener() 
	 	{
			@Override
			public void onClick(View v)
			{
				TextView enterName = (TextView) findViewById(R.id.EnterName);
				// The dialog closes only when the mode accepts the name; on false it stays open
				// with the text as typed.
				if (EnterHighScoreMode.Instance.onEnterScore(enterName.getText().toString()))		
					 dismiss();
			}
	    });
	}

	public void onPrepare()
	{
		String defaultName = HighScoreMode.Instance.getDefaultName();
		// With no default name, the field keeps whatever text it already has.
		if (defaultName != null)
		{
			TextView enterName = (TextView) findViewById(R.id.EnterName);
			enterName.setText(defaultName);
		}
	}
	
	public void onBackPressed()
	{
		// The mode hears of the cancel before the base class closes the dialog.
		EnterHighScoreMode.Instance.onCancel();
		
		super.onBackPressed();
	}
}
