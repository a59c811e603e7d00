/*
 * Shows a prompt request as a selection dialog with its HTML text and options. Picking an option
 * first calls the subclass hook onConfirm, then sends a new prompt request through Control that
 * pairs the original request key with the chosen answer.
 */
package app.shared.ui;

import android.app.Activity;

import app.compat.AndroidResources;

import app.contract2.PromptRequest;

import control.Control;

import app.dialogs.SelectionDialog;

import res.StringIds2;

import app.shared.util.BaseUIUtil;

public abstract class OrderDialog extends SelectionDialog {

   public OrderDialog(final Activity activity,int theme,final PromptRequest request,boolean cancelable){
      super(activity,theme,request.getMessageId(),request.hasOptions(),

      cancelable);
      setMessageHtml(BaseUIUtil.htmlToSpanned(request.getText()));
      setTitle(AndroidResources.getString(StringIds2.promptTitle));
      setItems(

      request.getOptionList(),null,null,new SelectionDialog.SelectionListener(){

         @Override
         public void onSelected(String answer){

            onConfirm(activity);
            submitOrder(

            request,answer);

         }

      });

   }

   /**
    * Вызывается после выбора варианта, до отправки ответа
    */
   public abstract void onConfirm(Activity activity);

   public void submitOrder(PromptRequest response,

   String answer){

      // The reply carries only the incoming request key and the answer string; the second
      // sendMessage argument is null.
      Control.getInstance().sendMessage(new PromptRequest(

      response.getRequestKey(),

      answer),null);

   }

}
