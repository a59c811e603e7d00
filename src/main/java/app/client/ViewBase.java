package app.client;

public abstract class ViewBase {
}
