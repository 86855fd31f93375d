package com.beldevio.android.appexe.UIParts;

import android.content.Context;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommActionApi;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import lb.b0_2;
import lb.d0_2;
import lb.w_2;
import lb.y_2;

import oc.b_2;
import oc.d_2;
import oc.l_2;
import oc.m_2;

import org.json.JSONObject;

import pc.a_2;
import z1.c_2;
import z1.f_2;

/**
 * Sends the stored ak, platform, project id and device token to the comm API, then runs the
 * success or error actions held in data.
 */
public class UpdateAK {

    private static CommActionApi apiService;


    public static void sendAk(f_2 data, String devicetoken, String errorMessage) {
        String baseUrl = null;
        try {
            baseUrl = AppExeMain.U().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
            baseUrl = baseUrl.replace("http", "https");
            String urlPort = AppExeMain.U().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
            if (!urlPort.equalsIgnoreCase("")) {
                urlPort = ":" + urlPort;
            }
            baseUrl = baseUrl + urlPort + "/" + (AppExeMain.Y ? ConfigUtils.getConfigValue("Comm", "apiURL") : "commapi") + "/";
        } catch (Exception e2) {
            f_2 dataActions = (f_2) (data.i("actions"));
            c_2 _Erractions = (c_2) dataActions.i("error");
            new ActionExecutor(_Erractions).execute();
        }


        // Each of the three settings on the client is five minutes.
        y_2 client = new y_2.a_2()
                .b(5, TimeUnit.MINUTES)
                .G(5, TimeUnit.MINUTES)
                .H(5, TimeUnit.MINUTES)
                .a();

        // A new client and service are built on every call and stored in the static apiService.
        apiService = new m_2.b_2()
                .b(baseUrl)
                .f(client)
                .a(a_2.d())
                .d()
                .d(CommActionApi.class);

        try {

            String ak = AppExeMain.U().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String projectid = AppExeMain.U().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            b0_2 akBody = b0_2.c(w_2.f("text/plain"), ak);
            b0_2 platformBody = b0_2.c(w_2.f("text/plain"), "android");
            b0_2 projectidBody = b0_2.c(w_2.f("text/plain"), projectid);
            b0_2 devicetokenBody = b0_2.c(w_2.f("text/plain"), devicetoken);

            // errorMessage is passed as given, not wrapped in a text/plain body like the other
            // fields.
            b_2<d0_2> call = apiService.updateAk(akBody, platformBody, projectidBody, devicetokenBody, errorMessage);
            call.C(new d_2<d0_2>() {

                @Override
                public void a(b_2<d0_2> call, Throwable t) {

                    c_2 _Erractions = (c_2) data.i("error");
                    new ActionExecutor(_Erractions).execute();
                    t.printStackTrace();

                }

                @Override
                public void b(b_2<d0_2> call, l_2<d0_2> response) {

                    String results = null;

                    try {
                        // A failure to read the body is swallowed. results then stays null, which
                        // leads to the error actions below.
                        results = response.a().g();
                        LogUtil.debug("updateAK Results:--> ", results);
                    } catch (Exception e1) {
                    }

                    try {
                        if (results != null) {
                            JSONObject resultStr = new JSONObject(results);
                            if (results.contains("ret")) {
                                String ret = resultStr.getString("ret");
                                // Success needs "ACK" and a non-empty retdic. An ACK with an empty
                                // retdic falls through to the error actions.
                                if (ret.equalsIgnoreCase("ACK") && resultStr.getJSONObject("retdic").length() > 0) {

                                    c_2 _Sucessactions = (c_2) data.i("success");
                                    new ActionExecutor(_Sucessactions).execute();

                                } else if (ret.equalsIgnoreCase("NACK")) {
                                    JSONObject attributesObj = resultStr.getJSONObject("retdic");

                                    if (attributesObj.has("code") && attributesObj.getString("code").equalsIgnoreCase("AK_Error")) {
                                        PageUtils.sendSessionExpire();
                                    }


                                } else {
                                    c_2 _Erractions = (c_2) data.i("error");
                                    new ActionExecutor(_Erractions).execute();
                                }
                            } else {
                                c_2 _Erractions = (c_2) data.i("error");
                                new ActionExecutor(_Erractions).execute();
                            }


                        } else {
                            c_2 _Erractions = (c_2) data.i("error");
                            new ActionExecutor(_Erractions).execute();
                        }

                    } catch (Exception e) {
                        c_2 _Erractions = (c_2) data.i("error");
                        new ActionExecutor(_Erractions).execute();
                    }


                }
            });

        } catch (Exception ex) {
            LogUtil.debug("UpdateAK", ex.getMessage());
        }


    }
}
