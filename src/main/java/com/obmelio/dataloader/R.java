package com.obmelio.dataloader;

public final class R {
}
