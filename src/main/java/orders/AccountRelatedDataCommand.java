/*
 * Turns an ActionContext reply into an AccountRelatedData and hands it to the callback, or reports
 * a failure. dispatch reads the request id, parses the JSON payload into AccountRelatedInfo,
 * copies its key pairs into an ordered map, parses the account annotation and reads two text
 * fields, then calls onData once. failWithMessage logs the reason, calls onFailure and sets
 * failed, which isEnabled then reports.
 */
package orders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import account.AccountAnnotateData;
import app.command.ApiRequest;
import app.command.CommandFlags;
import app.command.NamedCommand;
import fix.tag.FieldTags;
import utils.BaseLogger;
import utils.CommonUtils2;
import fix.message.ActionContext;

public final class AccountRelatedDataCommand extends ApiRequest implements CommandFlags.FlagCheck, NamedCommand {
    public final AccountRelatedDataProcessor callback;
    public boolean failed;
    public final BaseLogger logger = new BaseLogger("AccountRelatedDataCommand");

    public AccountRelatedDataCommand(AccountRelatedDataProcessor callback) {
        this.callback = callback;
    }

    /**
     * True once a failure has been handled, or when there is no callback to deliver to.
     */
    @Override
    public boolean isEnabled() {
        return failed || callback == null;
    }

    @Override
    public void failWithMessage(String reason) {
        // A null reason is passed on as an empty string, both to the log and to onFailure.
        logger.err(reason != null ? reason : "");

        AccountRelatedDataProcessor cb = callback;
        if (cb != null) {
            cb.onFailure(reason != null ? reason : "");
        }

        failed = true;
    }

    @Override
    public void dispatch(ActionContext ctx) {
        // With no context nothing is parsed and the callback is not called.
        if (ctx == null) {
            return;
        }

        String reqId = FieldTags.REQUEST_ID.read(ctx.getFields());
        String json = FieldTags.JSON_PAYLOAD.read(ctx.getFields());

        AccountRelatedInfo info = null;
        // A missing payload, or one that fromJsonOrNull cannot parse, leaves info null, so the map
        // and cash flag passed below are null too.
        if (json != null) {
            info = CommonUtils2.fromJsonOrNull(json, AccountRelatedInfo.class);
        }

        Map map = null;
        if (info != null) {
            List keys = info.getAccountRelatedDataKeys();
            if (keys != null) {
                // The capacity comes from the key count and is never below 16; for 5 keys it is
                // 16. The LinkedHashMap keeps the pairs in list order, and a repeated key keeps
                // the last pair's value. Each element is cast to AccountRelatedDataPair.
                Map m = new LinkedHashMap(
                    RangesKt.coerceAtLeast(
                        MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keys, 10)),
                        16
                    )
                );
                
                for (Object dataKey : (Iterable) keys) {
                    AccountRelatedDataPair pair = (AccountRelatedDataPair) dataKey;
                    m.put(pair.getKey(), pair.getValue());
                }
                map = m;
            }
        }

        AccountAnnotateData annotate = null;
        String v = FieldTags.ACCOUNT_DATA.read(ctx.getFields());
        if (v != null) {
            annotate = AccountAnnotateData.parseFromJson(v, null);
        }

        AccountRelatedDataProcessor cb = callback;
        if (cb != null) {
            cb.onData(new AccountRelatedData(
                map,
                info != null ? info.isCashAccount() : null,
                annotate,
                FieldTags.ACCOUNT_RELATED_TEXT.read(ctx.getFields()),
                FieldTags.ACCOUNT_RELATED_DETAIL.read(ctx.getFields()),
                reqId
            ));
        }
    }

    @Override
    public String getName() {
        return "ACCOUNT_RELATED_DATA";
    }
}
