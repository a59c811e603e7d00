package app.client;

public abstract class ResultBase {
}
