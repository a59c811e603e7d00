/*
 * Turns a held touch into repeated onRepeat calls. A down schedules a task on a daemon timer
 * shared by all listeners; it ticks every 100 ms after 250 ms, and every few ticks it posts
 * onRepeat to the UI thread. Dragging outside the view makes repeats more frequent the farther the
 * finger goes, and up or cancel stops the task.
 */
package app.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import utils.MessageUtils;

/**
 * Класс, способный реагировать на действия
 * на экране, проводимые пальцем пользователя.
 */
abstract public class RepeatTouchListener implements View.OnTouchListener {

   /**
    * Held weakly so the shared timer can be collected once no listener holds it; obtainTimer then
    * creates a new one.
    */
   public static WeakReference<Timer> timerRef;

   /**
    * The pixel size of 200 dp, computed once on the first touch from that view's display metrics;
    * -1 means it has not been computed yet.
    */
   public static int wait=-1;
   public final Timer timer=obtainTimer();

   public RepeatTask task;
   public Rect hitRect;
   public boolean released;

   /**
    * Конструктор
    */
   public RepeatTouchListener() {
      hitRect=new Rect();
   }

   /**
    * Метод, который должен реализовать
    * класс-наследник.
    */
   abstract public void onRepeat(final View view);

   /**
    * Возвращает true, если касание
    * для соответствующего класса завершено.
    */
   public static boolean isReleased(final RepeatTouchListener listener){

      return listener.released;

   }

   /**
    * Получение существующего или создание
    * нового таймера.
    */
   public static Timer obtainTimer(){

      Timer timer=null;

      if(timerRef!=null)       timer=timerRef.get();

      if(timer==null){

         timer=new Timer("Repeatable touch listener",true);
         timerRef=new WeakReference<Timer>(timer);

      }

      return timer;

   }

   /**
    * Returns 0 when value lies strictly inside the range, otherwise how far outside it lies. For
    * example, with 10 to 20 and value 25, i is -15 and o is 5, giving 5; value 4 gives 6.
    */
   public final int distanceToRange(final int start,final int end,final int value){

      int i=(start-value);
      int o=value-end;

      if((i<0)&&(o<0))        return 0;

      else if((i>0)&&(o>0))        return Math.min(i,o);

      return Math.max(i,o);

   }

   public final int distanceToRect(final Rect rect,final int x,final int y){

      final int dx=distanceToRange(rect.left,rect.right,x);
      final int dy=distanceToRange(rect.top,rect.bottom,y);

      return(int)Math.sqrt((dx*dx)+(dy*dy));

   }

   @Override
   public boolean onTouch(final View view,final MotionEvent event){

      if(view.getVisibility()!=View.VISIBLE)
         return false;

      if(wait==-1){

         wait=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,view.getResources().getDisplayMetrics());

      }

      switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
            released=false;
            if(task!=null)
               task.cancel();

            // The task starts with maxCount 5 and decreasing set, so the first repeat comes on the
            // sixth tick. Each later repeat comes one tick sooner, until it fires on every tick.
            task=new RepeatTask(view,5,true);

            timer.schedule(task,250,100);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            released=true;
            task.cancel();
            break;

        case MotionEvent.ACTION_MOVE:
            released=false;

            view.getHitRect(hitRect);

            // getHitRect is in the parent's coordinates, so the event's view-local point is
            // shifted by the view's left and top before comparing.
            if(hitRect.contains((int)event.getX()+view.getLeft(),(int)event.getY()+view.getTop())){

               return false;

            }

            if(task.decreasing)
               task.decreasing=false;

            int distance=distanceToRect(hitRect,

            (int)event.getX()+view.getLeft(),(int)event.getY()+view.getTop());

            if(distance==0)              distance=1;

            // чем дальше палец от view, тем чаще повторы
            int taskMaxCount=Math.min(wait/distance,5);

            // For example, with wait at 600 px, a distance of 200 gives 3, while a distance of 50
            // gives 12 and is capped to 5. A zero distance is forced to 1 to avoid dividing by
            // zero.
            if(task.maxCount!=taskMaxCount){

               task.maxCount=taskMaxCount;

            }
            return false;

        default:
            released=true;
            task.cancel();
            MessageUtils.logWarning("Unexpected MotionEvent.getAction() = "+event.getAction()+" arrived.");

      }

      return false;

   }

   public class RepeatTask extends TimerTask {

      public final View view;

      public int count=0;
      public volatile int maxCount;
      public volatile boolean decreasing;

      /**
       * Конструктор
       */
      public RepeatTask(final View view,final int maxCount,final boolean decreasing) {
         this.view=view;
         this.maxCount=maxCount;
         this.decreasing=decreasing;
      }

      /**
       * При достижении счетчиком значения
       * <code>maxCount</code> обнуляет счетчик,
       * при необходимости уменьшает <code>maxCount</code>
       * и вызывает
       * <p>
       * {@link RepeatTouchListener#onRepeat(View)}
       * <p>
       * в UI-потоке, если касание не завершено.
       */
      @Override
      public void run(){

         // A tick fires when count reaches maxCount. maxCount is volatile because the UI thread
         // rewrites it while the timer thread reads it.
         if((count++)>=maxCount){

            count=0;

            if(decreasing){

               maxCount=Math.max(maxCount-1,0);

            }

            view.post(

            new Runnable(){

                @Override
                public void run(){

                   // Checked again on the UI thread, since the touch may have ended between
                   // posting and running.
                   if(!isReleased(RepeatTouchListener.this)){

                      onRepeat(view);

                   }

                }

            });

         }

      }

   }

}
