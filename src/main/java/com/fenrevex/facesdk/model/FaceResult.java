package com.fenrevex.facesdk.model;

/**
 * 一張被計入的人臉
 */
public class FaceResult {
}
