/*
 * Splits a position update into a base state, for tags whose definition mask has bit 2, and a live
 * state, for the other tags while live is set, then builds merged by copying base and then live
 * into a fresh Position. A map shared by the caller links items by their STRING_KEY value, so when
 * a key moves to a new item, that item's base fills its gaps from the old one. Only the
 * constructor and init set merged; setLive does not refresh it.
 */
package zalbevio;

import control.Control;
import control.Record;

import java.util.List;
import java.util.Map;

import portfolio.Position;

import utils.MessageUtils;

import fix.tag.FieldTags;
import fix.tag.FixTag;
import fix.tag.StringTag;

public class PortfolioItem {
    public Position liveState;
    public Position baseState;

    public Position merged;
    public boolean live;

    public PortfolioItem(Position position, boolean isLive, Map<String, PortfolioItem> keys) {
        liveState = new Position();
        baseState = new Position();
        // Set before init, which reads it to decide whether live tags are kept.
        this.live = isLive;
        if (position != null) {
            init(position, keys);
        } else {
            merged = new Position();
        }
    }

    public int count() {
        return baseState.size();
    }

    public final void copyInto(Position source, Position target) {
        for (FixTag fixTag : (List<FixTag>) source.getTags()) {
            target.addTag(fixTag);
        }
        target.setRecord(source.getRecord());
        target.setParent(source.getParent());
        // Map.putAll replaces children with equal keys, so when live, the live state's children
        // win over the base ones.
        target.getChildren().putAll(source.getChildren());
    }

    public boolean isLiveEmpty() {
        return liveState.isEmpty();
    }

    public boolean isLive() {
        return live;
    }

    public void fillMissing(Position position) {
        for (FixTag fixTag : (List<FixTag>) this.baseState.getTags()) {
            if (position.getTag(fixTag.getDefinition()) == null) {
                position.addTag(fixTag);
            }
        }
    }

    public Position getMerged() {
        return merged;
    }

    public final Position buildMerged() {
        Position position = new Position();
        copyInto(baseState, position);
        if (live) {
            copyInto(liveState, position);
        }
        return position;
    }

    public final void registerKey(Map<String, PortfolioItem> keys, StringTag occurredTag) {
        String key = (String) occurredTag.getValue();
        PortfolioItem occurredWith = keys.get(key);
        // A new key makes this item its owner; a key held by another item first has that item's
        // base fill the tags this item's base lacks, then moves here; a repeat on the same item
        // changes nothing.
        if (occurredWith == null) {
            keys.put(key, this);
        } else if (occurredWith != this) {
            // merge
            occurredWith.fillMissing(this.baseState);
            keys.put(key, this);
        }
    }

    public void setLive(boolean live) {
        // Only a switch from live to not live clears the live tags; children stay.
        if (this.live && !live) {
            this.liveState.getTags().clear();
        }
        this.live = live;
        if (Control.isGlobalPaused()) {
            MessageUtils.logWithFlag(baseState.getName() + " LIVE=" + live, true);
        }
    }

    public String getLabel() {
        return baseState.getName();
    }

    public void init(Position update, Map<String, PortfolioItem> keys) {
        boolean snapshotReceived = false;
        // Children always go into the live state, even when not live; a child with an existing key
        // absorbs the incoming one's children, while a new key stores the incoming Position
        // itself.
        if (!update.getChildren().isEmpty()) {
            Map<Integer, Position> children = (Map<Integer, Position>) liveState.getChildren();
            for (Map.Entry<Integer, Position> entry : ((Map<Integer, Position>) update.getChildren()).entrySet()) {
                Position existing = children.get(entry.getKey());
                if (existing != null) {
                    existing.addAllChildren(entry.getValue());
                } else {
                    children.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (FixTag fixTag : (List<FixTag>) update.getTags()) {
            FieldTags.ActionKey definition = fixTag.getDefinition();
            // tags with mask bit 2 belong to the base state
            if ((definition.getMask() & 2) > 0) {
                baseState.putTag(fixTag);
                if (definition == FieldTags.STRING_KEY) {
                    registerKey(keys, (StringTag) fixTag);
                }
                if (definition == FieldTags.FLAG_TAG) {
                    snapshotReceived = true;
                }
                if (definition == FieldTags.ROUTE_TAG) {
                    snapshotReceived = true;
                }
            } else if (live) {
                // Non-base tags are kept only while live and are otherwise dropped.
                liveState.putTag(fixTag);
                if (definition == FieldTags.LIVE_TAG) {
                    snapshotReceived = true;
                }
            }
        }

        // A FLAG_TAG, ROUTE_TAG or LIVE_TAG in this update triggers a STATE_TAG derived from the
        // live key and the base symbol and level.
        if (snapshotReceived) {
            String state = Record.stripLeadingZeros(liveState.getKey(), baseState.getSymbol(), baseState.getLevel());
            FixTag tagStateValue = FieldTags.STATE_TAG.create(state);
            liveState.putTag(tagStateValue);
        }
        // we need to build merged state
        this.merged = buildMerged();
    }


}
