/*
 * Turns a portfolio reply into two lists of link items and hands them to the callback; a failure
 * goes to onMessage instead. The reply is read as parallel vectors keyed by field tag, and the URL
 * vector drives the loop.
 */
package app.contract;

import api.LinkItem;

import app.command.ApiRequest;

import fix.tag.FieldTags;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import text.CoreUtils;

import utils.StringVector;

import fix.message.ActionContext;
import fix.message.MessageUtil;

public class ContractPortfolioHandler extends ApiRequest {

    public final ContractCallback callback;

    public ContractPortfolioHandler(ContractCallback callback) {
        this.callback = callback;
    }

    @Override
    public void failWithMessage(String msg) {
        callback.onMessage(msg);
    }

    @Override
    public void dispatch(ActionContext cctx) {
        Hashtable<?, ?> ht = MessageUtil.parseFields(cctx.getMessage());
        StringVector labels     = (StringVector) ht.get(FieldTags.LABEL.id());
        StringVector urls       = (StringVector) ht.get(FieldTags.URL.id());
        StringVector loginNames = (StringVector) ht.get(FieldTags.LOGIN_NAME.id());
        StringVector phones     = (StringVector) ht.get(FieldTags.PHONE.id());
        StringVector productIds = (StringVector) ht.get(FieldTags.PRODUCT_ID.id());

        List<LinkItem> urlPages = new ArrayList<>();
        List<LinkItem> phonePages = new ArrayList<>();

        // Index i pairs entries across the vectors, and a vector that is absent or shorter than
        // i+1 yields null for that slot. Example: index 0 with a login name goes to urlPages,
        // index 1 with a blank login but a phone goes to phonePages, and index 2 with neither is
        // dropped.
        if (null != urls) {
            for (int i = 0; i < urls.size(); i++) {
                String html100Char = (String) urls.get(i);
                if (i < urls.size()) {
                    String loginname   = (String) (null != loginNames && loginNames.size() > i ? loginNames.get(i) : null);
                    String labelString = (String) (null != labels && labels.size() > i ? labels.get(i) : null);

                    if (CoreUtils.isNotBlank(loginname)) {
                        urlPages.add(LinkItem.ofUrl(CoreUtils.sanitize(labelString), html100Char, loginname, productIds.getItem(i)));
                    } else {
                        String phone = (String) (null != phones && phones.size() > i ? phones.get(i) : null);

                        if (CoreUtils.isNotBlank(phone)) {
                            phonePages.add(LinkItem.ofPhone(CoreUtils.sanitize(labelString), html100Char, phone, productIds.getItem(i)));
                        }
                    }
                }
            }
        }

        // Also runs when the URL vector is missing, and then passes two empty lists.
        callback.onResult(urlPages, phonePages);
    }

}
