/*
 * Parses a JSON tree of contract expiries into nested nodes and converts them to chain model
 * objects. Each node parses its own field list on construction. Objects of its child array become
 * nodes of the next level, so a root holds sections from expiries, a section holds groups from
 * back, and a group holds leaves from contracts. toList walks down the tree and turns sections,
 * groups and leaves into SectionData, MonthData and ContractData. Every node uses the same fixed
 * message subtype.
 */
package jsontree;

import chain.ContractData;
import chain.MonthData;
import chain.SectionData;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

import app.orderfields.OrderFieldKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ModelNodes {

    /**
     * The subtype that BaseNode's constructor hands to every node.
     */
    public static final MessageSubtype DEFAULT_TYPE = new MessageSubtype() {
        @Override
        public int fixValue() {
            return 32;
        }

        @Override
        public String jsonValue() {
            return "A";
        }
    };

    public abstract static class BaseNode extends Message2 {

        public BaseNode(int version) {
            super(DEFAULT_TYPE, version, false);
        }

        /**
         * Reports the type obtained from getType as the subtype.
         */
        @Override
        public MessageSubtype getSubtype() {
            return getType();
        }
    }

    public static class RootNode extends BaseNode {


        public static final MessageField[] ROOT_FIELDS = new MessageField[] {
                OrderFieldKeys.expiriesKey,
        };

        public List children;

        public RootNode(int version, JSONObject json) {
            super(version);
            parseFields(json, ROOT_FIELDS);
        }

        /**
         * Builds a new list on each call, but each section returns its cached SectionData, so
         * repeated calls share those objects.
         */
        public List toList() {
            List result = new ArrayList();
            List children = getChildren();
            for (int i = 0; i < children.size(); i++) {
                SectionNode cg = (SectionNode) children.get(i);
                SectionData group = cg.toSection();
                result.add(group);
            }
            return result;
        }

        /**
         * Created on first use. Only onObjectItem adds to it here, which keeps every child a
         * SectionNode, as toList's cast expects.
         */
        public final List getChildren() {
            if (children == null) {
                children = new ArrayList();
            }
            return children;
        }

        @Override
        public void onObjectItem(MessageField.ArrayField af, JSONObject item) {
            if (af == OrderFieldKeys.expiriesKey) {
                SectionNode cg = new SectionNode(1, item);
                getChildren().add(cg);
            } else {
                super.onObjectItem(af, item);
            }
        }
    }

    public static class SectionNode extends BaseNode {


        public static final MessageField[] SECTION_FIELDS = new MessageField[] {
                OrderFieldKeys.expiryKey,
                OrderFieldKeys.backKey
        };

        public List children;
        public SectionData cachedSection;

        public SectionNode(int version, JSONObject json) {
            super(version);
            parseFields(json, SECTION_FIELDS);
        }

        /**
         * Computed once, so later calls return the same SectionData even if children are added
         * afterwards. The expiry is read as a long from this section's own expiry field.
         */
        public SectionData toSection() {
            if (cachedSection == null) {
                List<MonthData> groups = new ArrayList();
                List children = getChildren();
                for (int i = 0; i < children.size(); i++) {
                    GroupNode cg = (GroupNode) children.get(i);
                    MonthData group = cg.toGroup();
                    groups.add(group);
                }
                long epirationDate = OrderFieldKeys.expiryKey.getLong(this);
                cachedSection = new SectionData(epirationDate, groups);
            }
            return cachedSection;
        }

        public final List getChildren() {
            if (children == null) {
                children = new ArrayList();
            }
            return children;
        }

        @Override
        public void onObjectItem(MessageField.ArrayField af, JSONObject item) {
            // Each object of the back array becomes a GroupNode with version 1.
            if (af == OrderFieldKeys.backKey) {
                GroupNode cg = new GroupNode(1, item);
                getChildren().add(cg);
            } else {
                super.onObjectItem(af, item);
            }
        }
    }



    public static class GroupNode extends BaseNode {

        public static final MessageField[] CHILD_FIELDS = new MessageField[] {
                OrderFieldKeys.expiryFallbackKey,
                OrderFieldKeys.contractsKey,
                OrderFieldKeys.descKey,
        };

        public List children;
        public MonthData cachedGroup;

        public GroupNode(int version, JSONObject json) {
            super(version);
            parseFields(json, CHILD_FIELDS);
        }

        /**
         * Cached like toSection. The expiry comes from the fallback expiry field, and the desc
         * text becomes the group name.
         */
        public MonthData toGroup() {
            if (cachedGroup == null) {
                List<ContractData> contracts = new ArrayList();
                List children = getChildren();
                for (int i = 0; i < children.size(); i++) {
                    LeafNode cl = (LeafNode) children.get(i);
                    ContractData legContract = cl.toLeaf();
                    contracts.add(legContract);
                }
                long expirationDate = OrderFieldKeys.expiryFallbackKey.getLong(this);
                String groupName = OrderFieldKeys.descKey.getString(this);
                cachedGroup = new MonthData(contracts, groupName, expirationDate);
            }
            return cachedGroup;
        }

        public final List getChildren() {
            if (children == null) {
                children = new ArrayList();
            }
            return children;
        }

        @Override
        public void onObjectItem(MessageField.ArrayField af, JSONObject item) {
            // Each object of the contracts array becomes a LeafNode with version 1.
            if (af == OrderFieldKeys.contractsKey) {
                LeafNode cl = new LeafNode(1, item);
                getChildren().add(cl);
            } else {
                super.onObjectItem(af, item);
            }
        }
    }


    public static class LeafNode extends BaseNode {

        public static final MessageField[] LEAF_FIELDS = new MessageField[] {
                OrderFieldKeys.conidKey,
                OrderFieldKeys.rdescKey,
                OrderFieldKeys.ldescKey,
                OrderFieldKeys.regularKey,
                OrderFieldKeys.strategyKey,
        };

        public ContractData cachedLeaf;

        public LeafNode(int version, JSONObject json) {
            super(version);
            parseFields(json, LEAF_FIELDS);
        }

        /**
         * Cached on the first call. Reads the five leaf fields; the strategy value stays a string
         * and regular is read as a boolean.
         */
        public ContractData toLeaf() {
            if (cachedLeaf == null) {
                String futLongName = OrderFieldKeys.ldescKey.getString(this);
                String futName = OrderFieldKeys.rdescKey.getString(this);
                boolean isRegular = OrderFieldKeys.regularKey.getBoolean(this);
                String conid = OrderFieldKeys.conidKey.getString(this);
                String isStrategy = OrderFieldKeys.strategyKey.getString(this);

                cachedLeaf = new ContractData(conid, futName, futLongName, isRegular,isStrategy);
            }
            return cachedLeaf;
        }
    }
}
