package com.obvario.bluetooth;

/** Skeleton until its issue is done. */
class CcidCommand {
}
