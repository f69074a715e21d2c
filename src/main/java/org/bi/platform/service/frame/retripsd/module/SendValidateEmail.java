/*
 * Sends a verification email: a four-character code is drawn, wrapped in an HTML body and mailed
 * with the SMTP account settings from DynamicParam. It is then stored in Redis under the recipient
 * address for 180 seconds.
 */
package org.bi.platform.service.frame.retripsd.module;

import java.security.SecureRandom;
import java.util.Random;

import org.bi.bace.EmailBean;
import org.bi.platform.param.DynamicParam;
import org.bi.redis.RedisManage;
import org.bi.util.SendEmail;

public class SendValidateEmail {

    public static void sendEmail(String to) {

        // 生成验证码
        String emailContent = createEmailContent();
        // The three-minute notice in this text matches the 180-second expiry set on the cached
        // code.
        String text = "<html><head></head><body><h2>亲爱的用户   您好!</h2><br/>"
                + "<span>您收到这封这封电子邮件是因为您 (也可能是某人冒充您的名义) 申请注册或者修改密码。假如这不是您本人所申请, 请不用理会这封电子邮件, 但是如果您持续收到这类的信件骚扰, 请您尽快联络管理员。<br/><br/>" + "验证码:<b>" + emailContent + "</b><br/><br/>"
                + "<span>(验证码将在3分钟后失效，请尽快验证)<br/><br/></span>" + "<span>我们将一如既往、热忱的为您服务！</span></body></html>";

        // 设置邮件
        EmailBean emailBean = new EmailBean();
        emailBean.setEmailSmpt(DynamicParam.EMAIL_SMPT);
        emailBean.setFromAddress(DynamicParam.EMAIL_FROM_ADDRESS);
        emailBean.setSendLoginName(DynamicParam.EMAIL_SEND_LOGIN_NAME);
        emailBean.setSendLoginPwd(DynamicParam.EMAIL_SEND_LOGIN_PWD);
        // The recipient address is used again as the Redis key after the send, so if the send
        // throws, no code is cached.
        emailBean.setSendToAddress(to);
        emailBean.setEmailSubject("Saas验证邮件");
        emailBean.setEmailBody(text);

        // 发送邮件
        SendEmail.sendEmail(emailBean);

        // 验证码存入缓存，180秒后失效
        RedisManage.setex(to, 180, emailContent);

    }

    public static String createEmailContent() {
        // 验证码
        String emailContent = "";
        // 不含字母O，避免与数字0混淆
        char[] codeSequence = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

        Random random = new SecureRandom();
        String rand = "";
        for (int i = 0; i < 4; i++) {
            // nextInt(35) returns 0 to 34, exactly the array's indexes, so every one of the 35
            // symbols can be picked; four draws give 35^4 = 1,500,625 possible codes.
            rand = String.valueOf(codeSequence[random.nextInt(35)]);
            emailContent += rand;
        }
        return emailContent;
    }

}
