package com.raltara;

public abstract class ApiSession {
}
