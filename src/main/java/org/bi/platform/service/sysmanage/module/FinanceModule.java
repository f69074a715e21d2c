/*
 * Builds the company billing views and records recharges through mapper statements under
 * "FinanceMapper". queryConsumeList rewrites each consumption row's service name into a readable
 * amount (a storage size for service "FW10001", a head count otherwise) and can then filter on
 * that rewritten text. queryRechargeList widens date-only bounds to whole days, and
 * insertCompamyRecharge stores the payment in cents before updating the company's points with the
 * same bean.
 */
package org.bi.platform.service.sysmanage.module;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bi.platform.service.sysmanage.bean.ConsumeBean;
import org.bi.platform.service.sysmanage.bean.RechargeBean;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.springframework.stereotype.Service;

/**
 * Spring service bean inheriting getDAO() from BaseModule.
 */
@Service
public class FinanceModule extends BaseModule
{
    /**
     * 从金额记录查询用户余额账单信息
     * 
     * 查询账单重新定义收费内容信息
     * 
     * @param paramBean
     * @return List<ConsumeBean>
     */
    public List<ConsumeBean> queryConsumeList(ConsumeBean paramBean)
    {
        // Stays empty unless a search term is given; without a term the full converted list is
        // returned instead.
        List<ConsumeBean> resultList = new ArrayList<>();
        //用户账单搜索，将收费名称限制自定义账单中收费名称
        String serviceName = paramBean.getServiceName();
      

        List<ConsumeBean> consumeList = this.getDAO().selectList("FinanceMapper.queryConsumeList",
            paramBean);
        //数据处理，将服务Id对应 名称重新进行设置 
        for (ConsumeBean bean : consumeList)
        {
            String consumeName = null;
            if ("FW10001".equals(bean.getServiceId()))
            {
                // Sizes use base 1024 and start at MB, so orderNum is taken as a count of
                // megabytes.
                int k = 1024;
                String sizes[] = { "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
                //计算单位
                double exponent =Math.log(bean.getOrderNum())
                      / Math.log(k);
                // An exponent of 1 or less means orderNum is at most 1024, shown unscaled in MB
                // (1024 gives "1024MB"); orderNum 0 gives a log of negative infinity and also
                // lands here.
                if(exponent <= 1)
                {
                    //小于1GB按MB显示
                    bean.setServiceName(bean.getOrderNum() +sizes[0] 
                        + bean.getServiceName());
                    // Skips the assignment at the end of the loop because the name has already
                    // been set.
                    continue;
                }
                else
                {
                     // Example: orderNum 2048 gives an exponent of 1.1 with floor 1, so 2048/1024
                     // is formatted "2.00" with unit "GB".
                     double scaled = bean.getOrderNum() / Math.pow(k,
                                  Math.floor(exponent));
                     consumeName =
                                String.format("%.2f", scaled) + sizes[(int) Math.floor(exponent)]
                                        + bean.getServiceName();
                }
            }
            else
            {
                // Every other service shows orderNum followed by "人" and the service name.
                consumeName =bean.getOrderNum()+"人"+ bean.getServiceName();
            }
            bean.setServiceName(consumeName);
        }
        
        if(StringTools.isNotEmpty(serviceName))
        {
            for(ConsumeBean bean : consumeList)
            {
                // The search term is matched as a substring of the rewritten name, so terms such
                // as "GB" or "人" also match.
                if(bean.getServiceName().indexOf(serviceName) > -1)
                    resultList.add(bean);
            }
        }
        else
            resultList = consumeList;
        return resultList;
    }

    /**
     * 从充值记录查询用户充值记录账单信息
     * 
     * @param paramBean
     * @return List<RechargeBean>
     */
    public List<RechargeBean> queryRechargeList(RechargeBean paramBean)
    {
        String startTime = paramBean.getRechargeStartTime();
        // A non-empty start date gets " 00:00:00" and the end date gets " 23:59:59", so both
        // bounds cover their whole day; the caller's bean is changed in place.
        if(StringTools.isNotEmpty(startTime))
            paramBean.setRechargeStartTime(startTime+" 00:00:00");
        String endTime = paramBean.getRechargeEndTime();
        if(StringTools.isNotEmpty(endTime))
            paramBean.setRechargeEndTime(endTime+" 23:59:59");
        List<RechargeBean> consumeList = this.getDAO().selectList("FinanceMapper.queryRechargeList",
            paramBean);
        return consumeList;
    }

    /**
     * 企业充值服务<br>
     * 1.将金额和时间保存到充值表中<br>
     * 2.更新企业积分
     * 
     * @param paramBean 
     * @return void
     * @throws SQLException
     */
    public void insertCompamyRecharge(RechargeBean paramBean) throws SQLException
    {
        //将人民币保存到数据库中是扩大100倍。
        String payMoneyStr = paramBean.getPayMoneyStr();
        // Converts yuan to integer cents with rounding, for example "12.345" gives 1234.5, which
        // rounds to 1235; a non-numeric string throws NumberFormatException, as does a rounded
        // value outside int range.
        int payMoney = Integer.parseInt(String.valueOf(
            Math.round(Double.parseDouble(payMoneyStr) * 100)));
        paramBean.setPayMoney(payMoney);
        //产生充值记录唯一id
        paramBean.setRechargeId(UniqueCodeUtil.queryReChargeId(this.getDAO()));
        SQLHelp.printSql(this.getDAO(), "FinanceMapper.insertCompanyRecharge", paramBean);
        this.getDAO().insert("FinanceMapper.insertCompanyRecharge", paramBean);
        // The points update runs only after the recharge row has been inserted and receives the
        // bean that now holds payMoney and rechargeId.
        this.insertCompanyVantages(paramBean);
    }

    /**
     * 更新企业积分
     * 
     * @param paramBean 
     * @return void
     */
    private void insertCompanyVantages(RechargeBean paramBean)
    {
        
        // Despite the statement name, it is run as an update against the company's points.
        SQLHelp.printSql(this.getDAO(), "FinanceMapper.insertCompanyVantages", paramBean);
        this.getDAO().update("FinanceMapper.insertCompanyVantages", paramBean);
    }

    /**
     * 查询企业积分
     * 
     * @param companyId
     * @return int
     */
    public int queryConmpanyVantages(String companyId)
    {
        // The Integer is auto-unboxed on return, so a null query result throws
        // NullPointerException instead of yielding 0.
        Integer vantages = (Integer)this.getDAO().selectOne("FinanceMapper.queryConmpanyVantages",
            companyId);
        return vantages;
    }
    
    
   
}
