// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android MediaRecorder.
package com.microsoft.intune.mam.client.media;

import android.media.MediaRecorder;

public class MAMMediaRecorder extends MediaRecorder {
}
