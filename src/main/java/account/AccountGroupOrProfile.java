/*
 * Request message with action code "ag" that may carry an allocation type. It also offers static
 * checks that recognise on-demand group, managed and client account codes.
 */
package account;

import com.connection.connect.ConnectionMarker;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;

import java.util.Arrays;

public class AccountGroupOrProfile extends ApiMessage implements ConnectionMarker {

    public final AllocationDetailsHolder.AllocationType allocationType;

    public AccountGroupOrProfile() {
        this(AllocationDetailsHolder.AllocationType.UNKNOWN);
    }

    public AccountGroupOrProfile(AllocationDetailsHolder.AllocationType allocationType) {

        super("ag");
        this.allocationType = allocationType;
        // A type other than UNKNOWN, GROUP or PROFILE is only logged as an error. The message is
        // still built and the type is kept.
        if (allocationType != AllocationDetailsHolder.AllocationType.UNKNOWN
                && allocationType != AllocationDetailsHolder.AllocationType.GROUP
                && allocationType != AllocationDetailsHolder.AllocationType.PROFILE) {
            MessageUtils.logError(String.format("AccountOnDemandGroupAndProfile: %s are expected only",
                                                Arrays.asList(AllocationDetailsHolder.AllocationType.GROUP,
                                                              AllocationDetailsHolder.AllocationType.PROFILE)));
        }
        // UNKNOWN, the default of the no-argument constructor, adds no ALLOCATION_TYPE field; any
        // other type sends its shortCode.
        if (allocationType != AllocationDetailsHolder.AllocationType.UNKNOWN) {
            addField(FieldTags.ALLOCATION_TYPE.create(allocationType.shortCode()));
        }
    }

    /**
     * True for the on-demand code "ag", or for the managed "am" and client "ac" codes that
     * AccountMenuLookup checks.
     */
    public static boolean isGroupOrProfileAccount(String accountCode) {

        return isOnDemandGroup(accountCode) || AccountMenuLookup.isManagedOrClientCode(accountCode);
    }

    public static boolean isOnDemandGroup( String accountCode) {
        return CoreUtils.stringsEqual(accountCode, "ag");
    }
}
