// 演示规则：v 读取单元格，compute 按公式写入，save 写入单个单元格（上下文 Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY）
var rest = ',I@ICNone,CT@EndBal,AT@EntityInput';
var revenue = v('A@Revenue' + rest);
var cost = v('A@Cost' + rest);
debug('revenue ' + revenue + ', cost ' + cost);
compute('Account', 'Tax = (Revenue - Cost) * 0.25');
save('A@Receivable' + rest, v('A@Receivable' + rest) + revenue - cost);
