package com.zaltaza.camera.smile.enumeration;

public enum MediaType {
    MEDIA_TYPE_IMAGE, // for capture image
    MEDIA_TYPE_VIDEO // for capture video
}
