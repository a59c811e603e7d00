package com.raltara;

public abstract class ContractStateHost {
}
