/*
 * Models a named switch whose state is TRUE, FALSE or null, where null means nothing is simulated.
 * isEnabled(actual) and its aliases return the simulated value, or the caller's real value when
 * the state is null. The state is fixed lazily on the first query through computeState, which the
 * nested subclasses override to combine DebugSettings with the build type from AllowedFeatures.
 * toggle and cycleState then change it at run time and log the result.
 */
package utils;

import control.AllowedFeatures;

public class SimulationState {
    /**
     * Passed as the second argument of every log call here.
     */
    public static boolean logInfo = true;
    /**
     * Marks that computeState has run, so a null result is not computed again.
     */
    public boolean initialized;
    public final String name;
    public final BaseLogger logger;
    public volatile Boolean state; // true, false or null for no simulation

    public SimulationState(String name) {
        this.name = name;
        this.logger = new BaseLogger("Simulation " + name + ":");
    }

    /**
     * A non-null state here means initialize never calls computeState.
     */
    public SimulationState(String name, Boolean _state) {
        this.name = name;
        this.logger = new BaseLogger("Simulation " + name + ":");
        state = _state;
    }

    public static boolean isSimulationRunning() {
        DebugSettings globalSimulation = DebugSettings.getInstance();
        // False when no DebugSettings instance exists.
        return globalSimulation != null && globalSimulation.isEnabled();
    }

    public static boolean isSimulationActive() {
        return isSimulationRunning();
    }

    public boolean isOn() {
        return state == null ? false : state.booleanValue();
    }

    public boolean isEnabled() {
        initialize();
        return isOn();
    }

    /** The simulated value, or the given real one when this switch does not simulate. */
    public boolean isEnabled(boolean actualValue) {
        initialize();
        return stateOr(actualValue);
    }

    /** Same as isEnabled(actualValue). */
    public boolean isAllowed(boolean actualValue) {
        return isEnabled(actualValue);
    }

    /** Same as isEnabled(actualValue). */
    public boolean get(boolean actualValue) {
        return isEnabled(actualValue);
    }

    /** Same as isEnabled(actualValue). */
    public boolean resolve(boolean actualValue) {
        return isEnabled(actualValue);
    }

    /** Same as isEnabled(actualValue). */
    public boolean evaluate(boolean actualValue) {
        return isEnabled(actualValue);
    }

    /** Same as isEnabled(). */
    public boolean isActive() {
        return isEnabled();
    }

    public void initialize() {
        // computeState runs at most once and only while state is null, so a constructor-given or
        // cycled state is kept.
        if (state == null && !initialized) {
            initialized = true;
            state = computeState();
            logger.log(String.format("initial %s", getState()), logInfo);
        }
    }

    /**
     * initialize only calls this while state is null, so the base class stays unsimulated unless
     * cycleState sets a value.
     */
    public Boolean computeState() {
        return this.state;
    }

    public final String getState() {
        return (this.state == null) ? "NO SIMULATION" : (this.state.booleanValue() ? "ON" : "OFF");
    }

    public Boolean toggle() {
        // Flips TRUE and FALSE; null stays null, so toggle never starts a simulation.
        this.state = (this.state == null) ? null : this.state.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
        logger.log(getState(), logInfo);
        return this.state;
    }

    public boolean stateOr(boolean defaultValue) {
        initialize();
        if (this.state != null) {
            return this.state.booleanValue();
        }
        return defaultValue;
    }

    public Boolean cycleState() {
        // Cycles null to TRUE to FALSE and back to null.
        this.state = (this.state == null) ? Boolean.TRUE : this.state.booleanValue() ? Boolean.FALSE : null;
        logger.log(getState(), logInfo);
        return this.state;
    }

    @Override
    public String toString() {
        return name + " " + getState();
    }

    public static class ValueSimulation extends SimulationState {
        public long value;

        public ValueSimulation(String name, Boolean _state, long _value) {
            super(name, _state);
            this.value = _value;
        }

        public long getValue() {
            return this.value;
        }

        public void setValue(long _value) {
            this.value = _value;
        }

        @Override
        public String toString() {
            return super.toString() + ";value=" + this.value;
        }
    }

    public static class OverridableSimulation extends SimulationState {
        public OverridableSimulation(String name) {
            super(name);
        }

        @Override
        public boolean stateOr(boolean defaultValue) {
            // On an internal build the result is always false, even when the state is TRUE or the
            // real value is true.
            return super.stateOr(defaultValue) && !AllowedFeatures.isInternalBuild();
        }
    }

    public static class DefaultSimulation extends SimulationState {
        public DefaultSimulation(String name) {
            // Internal builds start null, so computeState runs and, returning null, leaves the
            // real value in charge; other builds are fixed to FALSE.
            super(name, AllowedFeatures.isInternalBuild() ? null : Boolean.FALSE);
        }
    }

    public static class EngineSimulation extends SimulationState {
        public EngineSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            return isSimulationRunning();
        }
    }

    public static class AndSimulation extends EngineSimulation {
        public AndSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            boolean isInternalBuild = AllowedFeatures.isInternalOnlyBuild();
            boolean b = MessageUtils.boolOrDefault(super.computeState(), isInternalBuild);
            // False on any build that is not internal-only; on such a build, the engine result as
            // given by boolOrDefault.
            return b && isInternalBuild;
        }
    }

    public static class OrSimulation extends EngineSimulation {
        public OrSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            boolean isInternalBuild = AllowedFeatures.isInternalBuild();
            boolean b = MessageUtils.boolOrDefault(super.computeState(), isInternalBuild);
            // True on any internal build; otherwise the engine result.
            return b || isInternalBuild;
        }
    }

    public static class ConditionalOnSimulation extends SimulationState {
        public ConditionalOnSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            // Null when nothing runs, which keeps the real value in use while initialized stays
            // set.
            return (isSimulationRunning() ? Boolean.TRUE : null);
        }
    }

    public static class GatedSimulation extends ConditionalOnSimulation {
        public GatedSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            return AllowedFeatures.isInternalOnlyBuild() ? super.computeState() : Boolean.FALSE;
        }
    }

    public static class RequiredOnSimulation extends EngineSimulation {
        public RequiredOnSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            // Null, deferring to the real value, only when the engine runs outside an internal
            // build; FALSE otherwise.
            return (super.computeState().booleanValue() && !AllowedFeatures.isInternalBuild()) ? null : Boolean.FALSE;
        }
    }

    public static class UnsetSimulation extends SimulationState {
        public UnsetSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            // Stays null unless cycleState is used, so isEnabled(actual) returns actual.
            return null;
        }
    }

    public static class AlwaysOffSimulation extends SimulationState {
        public AlwaysOffSimulation(String name) {
            super(name);
        }

        @Override
        public Boolean computeState() {
            // isEnabled() and isEnabled(actual) return false until toggle or cycleState changes
            // it.
            return Boolean.FALSE;
        }
    }
}
