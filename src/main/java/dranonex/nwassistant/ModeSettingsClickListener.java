/*
 * Forwards a click to ModeSettings.onSettingsItemClick, passing along the clicked view and the
 * button, mode type, item, label and text it was built with.
 */
package dranonex.nwassistant;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ModeSettingsClickListener implements View.OnClickListener {
  public final Button button;
  public final App.SomeEnum type;
  public final ModeSettings.SetItem item;
  public final TextView label;
  public final String text;

  public ModeSettingsClickListener(Button button, App.SomeEnum type, ModeSettings.SetItem item, TextView label, String text) {
    this.button = button;
    this.type = type;
    this.item = item;
    this.label = label;
    this.text = text;
  }

  @Override
  public final void onClick(View view) {
    ModeSettings.onSettingsItemClick(this.button, this.type, this.item, this.label, this.text, view);
  }
}
