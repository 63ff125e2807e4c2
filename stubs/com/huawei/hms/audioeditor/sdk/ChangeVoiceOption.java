// Stand-in for the HMS audio editor SDK (com.huawei.hms.audioeditor.sdk): voice change kinds.
package com.huawei.hms.audioeditor.sdk;

public class ChangeVoiceOption {
    public enum VoiceType { CUTE, SEASONED, FEMALE, MALE, MONSTER }
}
