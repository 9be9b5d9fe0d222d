/*
 * Defines small callback interfaces for an int, a String, two Strings or a boolean, or for
 * returning a boolean, plus onChange, which attaches a TextWatcher to an EditText.
 */
package dranonex.nwassistant;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class I{

    public interface IntResult {
        void invoke(int i);
    }

    public interface StringResult {
        void invoke(String value);
    }

    public interface StringStringResult {
        void invoke(String a, String b);
    }

    public interface BoolResult {
        void invoke(boolean mode);
    }

    public interface BoolReturn {
        boolean invoke();
    }


    public static void onChange(EditText e, StringResult listener){
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,    int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Only afterTextChanged reports, handing the listener the whole text once per edit.
            public void afterTextChanged(Editable s) {
                listener.invoke(s.toString());
            }
        });
    }

}
