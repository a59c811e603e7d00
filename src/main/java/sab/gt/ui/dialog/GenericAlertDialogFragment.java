/*
 * Shows a queue item as an alert dialog and runs the item's positive or negative action when the
 * matching button is pressed. createDialog puts the texts into the fragment arguments and keeps
 * the builder in a field. onCreateGuarded copies that builder into an activity-scoped view model
 * on first creation and reads it back after recreation, because the field is empty in a fragment
 * the system rebuilt. The button listener looks the builder up at click time, so it sees whichever
 * copy onCreateGuarded restored.
 */
package sab.gt.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.shared.ui.AlertDialogFragment;

import dialogs.QueueItem;

public class GenericAlertDialogFragment extends AlertDialogFragment {
	
	// -------------------------------------------------------------------------
	
	public static GenericAlertDialogFragment createDialog(final QueueItem.Builder builder) {		
		GenericAlertDialogFragment fragment = new GenericAlertDialogFragment();
		
		// The texts go into the arguments bundle so they survive recreation; the builder itself
		// cannot, so it is kept in a field.
		// AlertDialogFragment's order is (request id, title, message, buttons); the queue item's
		// sequence number is the request id. The alert has no subtitle line.
		fragment.setArguments(AlertDialogFragment
				.createFragmentBundle(builder.getSequenceNumber(),
						builder.getTitle(),
						builder.getMessage(),
						builder.getPositiveText(),
						builder.getNegativeText()));
		
		// This field lives only as long as this instance; onCreateGuarded hands it to the view
		// model on first creation.
		fragment.m_dialogDescriptor = builder;
		
		return fragment;
	}
	
	// -------------------------------------------------------------------------
			
	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		
		// The view model is scoped to the activity and has one descriptor slot, so every instance
		// of this dialog in that activity shares it. The most recently created dialog's descriptor
		// is the one restored after recreation.
		DialogDescriptorViewModel viewModel = new ViewModelProvider(requireActivity()).get(DialogDescriptorViewModel.class);
		if (savedInstanceState == null) 
			DialogDescriptorViewModel.setDescriptor(viewModel, m_dialogDescriptor);		
		else 
			m_dialogDescriptor = DialogDescriptorViewModel.getDescriptor(viewModel);
		
		setOnAlertDialogFragmentListener(new AlertDialogListener() {
			@Override
			public void onDismissed(int requestCode, DialogInterface dialog) {}
			
			@SuppressWarnings("synthetic-access") 
			@Override
			public void onButtonClicked(int requestCode, DialogInterface dialog, int which) {
				Runnable action = null;
				
				QueueItem.Builder descriptor = getDialogDescriptor(GenericAlertDialogFragment.this);
				
				if (descriptor != null) {
					// Any other button, such as neutral, leaves action null, so the click does
					// nothing.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE : action = descriptor.getAction(); break;
						case DialogInterface.BUTTON_NEGATIVE : action = descriptor.getCancelAction();  break;
					}
				} else {
					logger().err( ".onClick error. Dialog descriptor missed");
				}
				
				if (action != null) {
					action.run();
				}
				
			}

			@Override
			public void onCancelled(int requestCode, DialogInterface dialog) {}
		});	
	}

	@Override
	public String logPrefix() {
		return "GenericAlertDialogFragment";
	}
	
	// -------------------------------------------------------------------------
	
	public static QueueItem.Builder getDialogDescriptor(GenericAlertDialogFragment fragment) {
		return fragment.m_dialogDescriptor;
	}	
	
	// -------------------------------------------------------------------------
	
	public static class DialogDescriptorViewModel extends ViewModel {
		public QueueItem.Builder descriptor;

		public static QueueItem.Builder getDescriptor(DialogDescriptorViewModel viewModel) {
			return viewModel.descriptor;
		}

		public static void setDescriptor(DialogDescriptorViewModel viewModel, QueueItem.Builder descriptor) {
			viewModel.descriptor = descriptor;
		}
	}
	
	// -------------------------------------------------------------------------
	
	private QueueItem.Builder m_dialogDescriptor;
}
