/*
 * A title-less dialog that shows a custom layout. The constructor keeps the click listener, and
 * onCreate attaches it to the yes button after removing the title, which has to happen before
 * setContentView.
 */
package com.belbera.astroguru;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CustomDialog extends Dialog {
  public Dialog d;
  public TextView yes, no;
  private View.OnClickListener clickListener;

  public CustomDialog(Context activity, View.OnClickListener clickListener) {
    super(activity);

    this.clickListener = clickListener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.cutom_dialog);
    yes = (TextView) findViewById(R.id.btn_yes);
    yes.setOnClickListener(this.clickListener);
  }

}
