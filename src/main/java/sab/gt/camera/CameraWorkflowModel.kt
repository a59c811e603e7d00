package sab.gt.camera

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** View model for handling application workflow based on camera preview.  */
class CameraWorkflowModel : ViewModel() {
   /** State representing the detection pipeline lifecycle.  */
   public enum class  WorkflowState{
      NOT_STARTED,  // The pipeline has not yet started.
      DETECTING,   // The pipeline is searching for the object.
      DETECTED   // The pipeline has detected the object.
   }

   // LiveData indicating the latest workflow.
   val workflowState= MutableLiveData<WorkflowState>();
   /**
    * This flag is only toggled by start and stop; nothing here observes it, so callers must check
    * isRunning themselves.
    */
   private var running = false // True if the camera is currently active or false if inactive.
   /**
    * Kept separate from workflowState so a second observer channel can carry its own state without
    * overwriting the primary one.
    */
   val secondaryState= MutableLiveData<WorkflowState>();

   /** A barcode the detection pipeline found: the text it encodes (null when it has none). */
   data class DetectedBarcode(val rawValue: String?)

   /**
    * The barcode the analyzer detected last; the scanning screen observes it and returns its raw
    * value. The analyzer posts it (postValue) from its processing thread.
    */
   val detectedBarcode = MutableLiveData<DetectedBarcode?>()

   fun setWorkflowState(workflowState: WorkflowState){
      // Assigning value must happen on the main thread; background callers would need postValue
      // instead.
      this.workflowState.value =workflowState
   }

   val isRunning: Boolean get() = running

   /** Starts receiving output from the pipeline.  */
   fun start() {
      running =true
   }

   /** Stops receiving output from the pipeline.  */
   fun stop() {
      running =false
   }
}
