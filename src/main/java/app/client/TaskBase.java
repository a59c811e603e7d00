package app.client;

public abstract class TaskBase {
}
