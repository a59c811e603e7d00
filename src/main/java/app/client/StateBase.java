package app.client;

public abstract class StateBase {
}
