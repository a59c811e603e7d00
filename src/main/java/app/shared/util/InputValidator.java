/*
 * Declares a single string check, validate, plus DialogInput, which pairs a dialog with its edit
 * text in final fields set only by its constructor.
 */
package app.shared.util;

import android.app.Dialog;
import android.widget.EditText;

/**
 * Validates input text.
 */
public interface InputValidator
{
  public static class DialogInput
  {
    public final Dialog m_dialog;
    public final EditText m_editText;

    public DialogInput( final Dialog dialog, final EditText editText )
    {
      m_dialog = dialog;
      m_editText = editText;
    }

    public Dialog getDialog()
    {
      return m_dialog;
    }

    public EditText getEditText()
    {
      return m_editText;
    }
  }

  public boolean validate( String input );
}
