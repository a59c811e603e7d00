/*
 * Provides one shared loader for flag images whose URL prefix arrives later from a links request.
 * getInstance creates it lazily, initialize asks the links cache for the flag link type, and the
 * listener sets the inherited prefix from the BASE_URL item before flushing pending paths. Files
 * are read through the default image file loader.
 */
package flags;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;
import app.files.DefaultImageLoader;
import app.files.ImageFileLoader;
import app.files.ImageLoader;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import control.LinksCacheManager;
import text.CoreUtils;
import utils.DebugChecks;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
   Loads flag images from the base URL delivered with the flag links response.
*/
public class FlagImageLoader extends ImageLoader {
   /**
    * updateAndGet with createIfAbsent keeps a single loader under concurrent first calls; the
    * update function may run more than once, so a spare instance can be built and dropped.
    */
   final public static AtomicReference<ImageLoader> instance=new AtomicReference<>();

   public static String toImageFileName(String name) {
      if(DebugChecks.isEnabled()) {
         Objects.requireNonNull(name);
      }
      // For example "de" becomes "de.png"; the null check runs only when debug checks are on,
      // otherwise a null name yields "null.png".
      return name+".png";
   }

   public static String toPngName(String name) {
      return toImageFileName(name);
   }

   public static ImageLoader getInstance() {
      return instance.updateAndGet(FlagImageLoader::createIfAbsent);
   }

   public static ImageLoader createIfAbsent(ImageLoader ref) {
      return ref!=null?ref:new FlagImageLoader();
   }

   @Override public ImageFileLoader loader() {
      return DefaultImageLoader.getInstance();
   }

   @Override public void initialize() {
      LinksCacheManager.getInstance().requestLinks(LinkType.fxFlagUrl, new LinksListener() {

         @Override public void onFailure(String message) {
            logger.err("requestLinks.failed: "+message);
         }

         @Override public void onLinksLoaded(Map links) {
            String lks=!CoreUtils.isEmptyMap(links)?links.toString():null;
            lks=CoreUtils.isNotBlank(lks)?BaseUIUtil.buildSymbolList(lks):lks;
            logger.log("requestLinks.onLinks OK: "+lks);
            List<LinkItem> linkItems=(List<LinkItem>)links.get(LinkType.fxFlagUrl.getCode());
            if(linkItems!=null) {
               for(LinkItem link : linkItems) {
                  if("BASE_URL".equals(link.getActivity())) {
                     prefix=link.getResolvedUrl();
                     if(!AppConfig.instance.isProduction()) {
                        prefix="http://test-server.example/~user/dst/featurejars/demo/assets/fx/flags/";
                     }
                  }
               }
               // Runs after the loop even when no BASE_URL item matched, in which case prefix
               // keeps its earlier value.
               flushPendingPaths();
            } else logger.err(".onLinks. Link data was not found in response");
         }
      });
   }

   @Override public String getCacheName() {
      return "FlagImageLoader";
   }
}
