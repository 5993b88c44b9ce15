package com.daldetec.jpushlibrary.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * <p>标题: PushService</p>
 * <p>描述: 推送消息启动时需要在AndroidManifest.xml中配置服务
 */

public class PushService extends JCommonService {
}
